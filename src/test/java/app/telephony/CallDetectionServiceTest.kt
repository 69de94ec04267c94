/*
 * Tests CallDetectionService under Robolectric with a sink that appends each event map to a list,
 * then compares (isInCall, callState, source) triples. The main looper is paused, so the helpers
 * move it forward by hand. This lets delays such as the 500 ms before an IDLE event be checked to
 * the millisecond.
 */
package app.telephony

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 2 to 5, and the rules they rest on, through the service with a sink that records events. */
@RunWith(RobolectricTestRunner::class)
class CallDetectionServiceTest {
    private val application = RuntimeEnvironment.getApplication()
    private val audioManager = application.getSystemService(AudioManager::class.java)!!
    private val telephonyManager = application.getSystemService(TelephonyManager::class.java)!!
    /**
     * The sink casts every event to Map, so an event of any other type would fail the test with a
     * ClassCastException.
     */
    private val events = mutableListOf<Map<*, *>>()
    private val service = CallDetectionService(application, object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events += event as Map<*, *>
        }
    })

    /**
     * Stops the service after each test so its receivers and polls do not carry into the next one.
     */
    @After
    fun stopService() = service.stop()

    private fun start() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        service.start()
        idle(0)
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due by then;
     * idle(0) runs only tasks already due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun phoneState(state: String?) {
        // Robolectric delivers the broadcast on the main looper, hence the idle(0) that follows; a
        // null state puts a null extra.
        application.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        idle(0)
    }

    /** Sets the audio mode and waits, in real time, for the poll to send one more event. */
    private fun audioMode(mode: Int) {
        val count = events.size
        audioManager.mode = mode
        // A five-second wall-clock limit ends the wait if no event comes, so the test fails on its
        // assertion rather than hanging.
        val end = System.currentTimeMillis() + 5000
        while (events.size == count && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(100)
        }
    }

    private fun sent() = events.map { listOf(it["isInCall"], it["callState"], it["source"]) }

    @Test
    fun idleIsSentOnly500MsLaterWhenThePhoneIsIdleAndTheAudioModeNormal() {
        start()
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        idle(499)
        assertEquals(0, events.size)
        idle(1)
        assertEquals(listOf(listOf(false, "IDLE", "BroadcastReceiver-Delayed")), sent())

        // While the telephony manager still reports OFFHOOK, an IDLE broadcast gives no event even
        // after 600 ms.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        idle(600)
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE)
        // With the telephony state idle but the audio mode IN_CALL, the poll sends OFFHOOK, and
        // the IDLE broadcast after it sends nothing.
        audioMode(AudioManager.MODE_IN_CALL)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        idle(600)
        assertEquals(listOf(listOf(false, "IDLE", "BroadcastReceiver-Delayed"), listOf(true, "OFFHOOK", "AudioManager")), sent())
    }

    @Test
    fun missingPhoneStateIsSentAsUnknown() {
        start()
        phoneState(null)
        assertEquals(listOf(listOf(false, "UNKNOWN", "BroadcastReceiver")), sent())
    }

    @Test
    fun outgoingCallIsSentOncePerCall() {
        start()
        application.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL))
        // Two outgoing-call broadcasts during one call give a single event.
        application.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL))
        idle(0)
        assertEquals(listOf(listOf(true, null, "OutgoingCall")), sent())

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        idle(600)
        application.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL))
        idle(0)
        // Ending the call with IDLE gives two delayed events, the second with no callState, and a
        // new outgoing call is then sent again.
        assertEquals(
            listOf(
                listOf(true, null, "OutgoingCall"),
                listOf(false, "IDLE", "BroadcastReceiver-Delayed"),
                listOf(false, null, "BroadcastReceiver-Delayed"),
                listOf(true, null, "OutgoingCall")
            ),
            sent()
        )
    }

    @Test
    fun audioModePollMapsAModeToACallState() {
        start()
        audioMode(AudioManager.MODE_RINGTONE)
        audioMode(AudioManager.MODE_IN_CALL)
        audioMode(AudioManager.MODE_IN_COMMUNICATION)
        audioMode(AudioManager.MODE_NORMAL)
        // MODE_CALL_SCREENING matches no call state and comes out as UNKNOWN, while NORMAL gives a
        // delayed IDLE.
        audioMode(AudioManager.MODE_CALL_SCREENING)
        assertEquals(
            listOf(
                listOf(true, "RINGING", "AudioManager"),
                listOf(true, "OFFHOOK", "AudioManager"),
                listOf(true, "OFFHOOK", "AudioManager"),
                listOf(false, "IDLE", "AudioManager-Delayed"),
                listOf(false, "UNKNOWN", "AudioManager")
            ),
            sent()
        )
    }

    @Test
    fun startSendsInCallWhenTheAudioModeIsNotNormal() {
        // The mode is set before start so the initial check sees it; the filter drops any poll
        // events that are sent as well.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        start()
        assertEquals(listOf(listOf(true, null, "InitialCheck")), sent().filter { it[2] == "InitialCheck" })
    }

    @Test
    fun startWithoutPermissionDoesNothing() {
        // Without the permission grant, nothing is sent: not for a ringing broadcast, and not for
        // an IN_CALL mode given 1.2 s of real time to be polled.
        service.start()
        audioManager.mode = AudioManager.MODE_IN_CALL
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        Thread.sleep(1200)
        idle(600)
        assertEquals(0, events.size)
    }

    @Test
    fun stopEndsBroadcastsAndPolls() {
        start()
        // Calling start a second time still gives exactly one event per broadcast.
        service.start()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(1, events.size)

        service.stop()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        audioManager.mode = AudioManager.MODE_IN_CALL
        Thread.sleep(1200)
        idle(600)
        assertEquals(1, events.size)
    }
}

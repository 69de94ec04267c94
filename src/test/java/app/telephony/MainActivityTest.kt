/*
 * Builds MainActivity with Robolectric's controller and reads what its sink sent from the log
 * lines ShadowLog keeps under the tag MainActivity. A ringing, offhook, idle sequence must log
 * three events, and after destroy a further broadcast must log none.
 */
package app.telephony

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Runs the app from its start: job 1, then a short call played at it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()

    private fun events() = ShadowLog.getLogsForTag("MainActivity").map { it.msg }

    private fun phoneState(state: String) {
        application.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
        )
        // 600 ms lets a delayed event, such as the one for IDLE, go out before the next broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun startsDetectionAndSendsACallToTheSink() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), events())

        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        val sent = events()
        assertEquals(3, sent.size)
        // The trailing comma pins source exactly, because more keys follow in the logged map, so
        // BroadcastReceiver-Delayed would not match here.
        assertTrue(sent[0].contains("isInCall=true, callState=RINGING, source=BroadcastReceiver,"))
        assertTrue(sent[1].contains("isInCall=true, callState=OFFHOOK, source=BroadcastReceiver,"))
        assertTrue(sent[2].contains("isInCall=false, callState=IDLE, source=BroadcastReceiver-Delayed,"))

        // destroy runs onDestroy, which stops the service, so the ringing broadcast after it logs
        // nothing.
        controller.destroy()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(3, events().size)
    }
}

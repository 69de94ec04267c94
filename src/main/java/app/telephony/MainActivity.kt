/*
 * Ties call detection to the activity's lifecycle: onCreate builds and starts the service with a
 * sink that logs events, and onDestroy stops it.
 */
package app.telephony

import android.app.Activity
import android.os.Bundle
import android.util.Log
import io.flutter.plugin.common.EventChannel

/**
 * Starts call detection. The Flutter side that would receive the events can't run here, so the
 * sink stands in for it and logs each event map.
 */
class MainActivity : Activity() {
    private var callDetectionService: CallDetectionService? = null

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) {
                Log.d(TAG, "Event to Flutter: $event")
            }
        }
        callDetectionService = CallDetectionService(this, sink).also { it.start() }
    }

    override fun onDestroy() {
        // Stops detection so later phone-state broadcasts reach no sink; the ?. skips this if
        // onCreate never set the field.
        callDetectionService?.stop()
        super.onDestroy()
    }
}

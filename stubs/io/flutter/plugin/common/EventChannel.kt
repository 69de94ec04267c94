// Stand-in for Flutter's EventChannel, whose engine and Dart side can't run here. Only the called
// member is kept: the sink, EventSink, whose success(event) sends one event.
package io.flutter.plugin.common

class EventChannel {
    /**
     * Flutter's EventSink also declares error and endOfStream, which implementers of this stub
     * need not provide.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}

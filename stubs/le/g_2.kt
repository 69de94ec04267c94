// Stand-in for Flutter's EventChannel (obfuscated as le.g_2), whose engine and Dart side can't run
// here. Only the called member is kept: the sink, b_2, whose b(event) sends one event.
package le

class g_2 {
    interface b_2 {
        fun b(event: Any?)
    }
}

// Replacement for AndroidX's ContextCompat (obfuscated as s0.d_2): a is its checkSelfPermission,
// done through the framework.
package s0

import android.content.Context
import android.os.Process

object d_2 {
    @JvmStatic
    fun a(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}

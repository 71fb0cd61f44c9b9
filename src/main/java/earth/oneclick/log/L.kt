/*
 * Thin logging facade over android.util.Log. Warn and verbose fall back to the tag "L", while
 * error only prints the stack trace to standard error.
 */
package earth.oneclick.log

object L {
    fun error(e: Throwable) {
        e.printStackTrace()
    }

    fun warn(s: String) {
        android.util.Log.w("L", s)
    }

    fun verbose(tag: String? = null, s: String) {
        android.util.Log.v(tag ?: "L", s)
    }

    fun debug(tag: String, s: String) {
        android.util.Log.d(tag, s)
    }

    fun info(tag: String, s: String) {
        android.util.Log.i(tag, s)
    }
}

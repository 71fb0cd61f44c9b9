package earth.oneclick.log

import android.util.Log

object L {
        fun verbose(tag: String? = null, string: String) {
        Log.v(tag ?: "L", string)
    }

    fun debug(tag: String, string: String) {
        Log.d(tag, string)
    }

    fun info(tag: String, string: String) {
        Log.i(tag, string)
    }

    fun warn(string: String) {
        Log.w("L", string)
    }

    /**
     * Prints the stack trace directly, with no tag and not through Log.
     */
    fun error(e: Throwable) {
        e.printStackTrace()
    }
}

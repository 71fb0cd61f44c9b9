/*
 * Handles oneclick bridge URLs from the web page that copy text to the clipboard, go back, close,
 * reload, or register for resume notices. The URL's host picks the command, and the callback query
 * parameter names where call sends the result. A false return lets the activity offer the URL to
 * its other adapters. start registers the adapter with the activity, whose onResume then calls
 * callResume to answer the callback saved by the last onResume request.
 */
package earth.oneclick.webview

import android.net.Uri
import earth.oneclick.entry.BaseBridgeAdapter
import earth.oneclick.log.L
import earth.oneclick.util.Utils

class WebAdapter(val activity: WebviewActivity, webView: JSBridgeWebView) :
    BaseBridgeAdapter(activity, webView) {
    /**
     * Callback from the latest onResume request. Nothing clears it, so every later resume reports
     * to it again.
     */
    private var resumeCallBack: String? = null

    override fun getHost(): String {
        return ""
    }

    override fun start() {
        activity.mWebBaseAdapter = this
    }


    /**
     * Returns true only for a oneclick scheme with a known host. Any other URL, or an exception
     * while parsing or dispatching, returns false.
     */
    override fun handle(action: String): Boolean {
        val uri = Uri.parse(action)
        try {
            val scheme = uri.scheme
            if (scheme == "oneclick") {
                val callback = uri.getQueryParameter("callback")
                when (uri.host) {
                    COPY -> {
                        val string = uri.getQueryParameter("string")
                        // An empty string fails with RESULT_WRONG_PARAMS, but a missing parameter
                        // falls through and copies an empty string.
                        if (string?.isEmpty() == true) {
                            call(callback, RESULT_WRONG_PARAMS, null)
                            return true
                        }
                        try {

                            Utils.setClipboard(activity, string ?: "")
                            call(callback, RESULT_SUCCESS, null)
                        } catch (t: Throwable) {
                            L.error(t)
                        }
                        return true

                    }

                    BACK -> {
                        activity.onBackDirectly()
                        call(callback, RESULT_SUCCESS, null)
                        return true
                    }

                    CLOSE -> {
                        mActivity?.finish()
                        call(callback, RESULT_SUCCESS, null)
                        return true
                    }

                    REFRESH -> {
                        mWebView!!.reload()
                        call(callback, RESULT_SUCCESS, null)
                        return true
                    }

                    // The callback is only stored here and gets its answer on the next activity
                    // resume.
                    RESUME -> {
                        resumeCallBack = callback
                        return true
                    }

                    else -> {

                    }

                }
            }

        } catch (e: Exception) {
            L.error(e)
        }
        return false
    }

    fun callResume() {
        call(resumeCallBack, RESULT_SUCCESS, null)
    }


    override fun close() {

    }

    companion object {
        private const val COPY = "copy"
        private const val BACK = "back"
        private const val CLOSE = "close"
        private const val REFRESH = "refresh"
        private const val RESUME = "onResume"
    }
}

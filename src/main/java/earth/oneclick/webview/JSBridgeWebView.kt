/*
 * The app's WebView. Every navigation to a oneclick:// address goes to the listener's
 * onHandleBridge instead of being loaded; every other one loads as usual, and its start, progress,
 * title, errors and finish are reported to the listeners. A page that has started but not finished
 * within LOAD_TIMEOUT_MS is reported once through onTimeOut. File inputs on a page open the app's
 * file chooser (WebViewEntry), which answers the page through the WebView's callback.
 */
package earth.oneclick.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import earth.oneclick.entry.BaseBridgeAdapter
import earth.oneclick.log.L
import java.lang.ref.WeakReference

@SuppressLint("SetJavaScriptEnabled")
class JSBridgeWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    interface WebViewListener {
        fun onPageStart()
        fun onTimeOut()
        fun onPageFinished()
        fun onReceiveError(errorCode: Int, description: String, failingUrl: String)
        fun onProgressChanged(newProgress: Int)

        /** Returns 0 when an adapter handled [url], otherwise an error code. */
        fun onHandleBridge(url: String): Int
    }

    interface WebViewPageListener {
        fun onTitleReceived(title: String)
        fun showShareButton(url: String)
        fun hideShareButton()
    }

    private var webViewListener: WebViewListener? = null
    private var pageListener: WebViewPageListener? = null
    private var activityRef: WeakReference<Activity>? = null

    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { webViewListener?.onTimeOut() }

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = BridgeClient()
        webChromeClient = ChromeClient()
    }

    fun setWebviewListener(listener: WebViewListener?) {
        webViewListener = listener
    }

    fun setOnReceivedTitleListener(listener: WebViewPageListener?) {
        pageListener = listener
    }

    /** The activity that starts the file chooser; held weakly so the view does not keep it alive. */
    fun saveActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /** Runs [js] in the page, on the UI thread. */
    fun executeJS(js: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null)
        } else {
            post { evaluateJavascript(js, null) }
        }
    }

    /** Resumes the page after the activity's onResume. */
    fun resume() {
        onResume()
    }

    override fun destroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        webViewListener = null
        pageListener = null
        super.destroy()
    }

    private fun handleUrl(url: String): Boolean {
        if (Uri.parse(url).scheme != BaseBridgeAdapter.BRIDGE_HOST) return false
        val code = webViewListener?.onHandleBridge(url)
        L.debug(TAG, "Bridge: $url -> $code")
        return true
    }

    private inner class BridgeClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrl(request.url.toString())
        }

        @Deprecated("Called below API 24")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(url)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            timeoutHandler.removeCallbacks(timeoutRunnable)
            timeoutHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS)
            pageListener?.hideShareButton()
            webViewListener?.onPageStart()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            timeoutHandler.removeCallbacks(timeoutRunnable)
            if (url != null && url.startsWith("http")) pageListener?.showShareButton(url)
            webViewListener?.onPageFinished()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Failed images or scripts of a page that loads are not the page's error.
            if (request.isForMainFrame) {
                webViewListener?.onReceiveError(error.errorCode, error.description.toString(), request.url.toString())
            }
        }

        @Deprecated("Called below API 23")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            webViewListener?.onReceiveError(errorCode, description ?: "", failingUrl ?: "")
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            webViewListener?.onProgressChanged(newProgress)
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            super.onReceivedTitle(view, title)
            if (!title.isNullOrEmpty()) pageListener?.onTitleReceived(title)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            WebViewEntry.showFileChooserForWebview(activityRef?.get() ?: context, filePathCallback, fileChooserParams)
            return true
        }
    }

    companion object {
        private const val TAG = "JSBridgeWebView"

        const val LOAD_TIMEOUT_MS = 30_000L

        /** Opens [url] in the system's browser (or whichever app takes it). */
        fun sendToSystem(context: Context, url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                L.error(e)
            }
        }
    }
}

/*
 * Sends results from native bridge handlers back into the web view by running JavaScript that
 * invokes a named callback with a JSON object holding a result code and payload. call goes to
 * webviewCall, which builds the accessor path and the argument with Gson and hands the script to
 * the web view.
 */
package earth.oneclick.entry

import android.util.Log
import earth.oneclick.AngApplication
import earth.oneclick.ui.BaseActivity
import earth.oneclick.webview.JSBridgeWebView

abstract class BaseBridgeAdapter(protected val mActivity: BaseActivity?, protected val mWebView: JSBridgeWebView?) : IBridgeAdapter {
    companion object {
        private const val TAG = "BaseBridgeAdapter"

        const val BRIDGE_HOST: String = "oneclick"

        const val PARAM_CALLBACK: String = "callback"

        const val RESULT_SUCCESS: Int = 0
        const val RESULT_WRONG_PARAMS: Int = -2
    }

    override fun call(function: String?, code: Int, result: Any?) {
        webviewCall(function, code, result)
    }

    override fun createCallBackParam(function: String?, code: Int, result: Any?): String {
        return webviewCreateCallBackParam(code, result)
    }

    private fun webviewCall(function: String?, code: Int, result: Any?) {
        // A null or blank callback name sends nothing to the page.
        if (!function.isNullOrBlank()) {
            Log.d(TAG, "Callback: function -> $function, param -> ${createCallBackParam(function, code, result)}")
            mWebView?.executeJS("window${callbackAccessor(function)}(${createCallBackParam(function, code, result)})")
        }
    }

    /**
     * Turns a dotted name into bracketed JSON string keys, so "a.b" becomes ["a"]["b"] and the
     * script reads window["a"]["b"](...).
     */
    private fun callbackAccessor(function: String): String {
        return function.split('.').joinToString("") { "[${AngApplication.GSON.toJson(it)}]" }
    }

    /**
     * Wraps the code and result into one JSON object with the keys code and result.
     */
    private fun webviewCreateCallBackParam(code: Int, result: Any?): String {
        val dataMap: HashMap<String, Any?> = HashMap()
        dataMap["code"] = code
        dataMap["result"] = result
        return AngApplication.GSON.toJson(dataMap)
    }
}

/*
 * Handles bridge URLs whose scheme is the bridge host and picks an action by the URL host:
 * importing a subscription, opening a URL in the system browser, or opening it in an in-app web
 * view. Each handled action reports back through call, using the callback query parameter, and
 * handle returns whether the URL was handled.
 */
package earth.oneclick.entry

import android.net.Uri
import earth.oneclick.dto.AngConfig
import earth.oneclick.log.L
import earth.oneclick.ui.BaseActivity
import earth.oneclick.util.AngConfigManager
import earth.oneclick.webview.JSBridgeWebView
import earth.oneclick.webview.WebviewActivity

class NativeAdapter(val activity: BaseActivity, webView: JSBridgeWebView?) : BaseBridgeAdapter(activity, webView) {

    override fun start() {

    }

    override fun close() {

    }

    override fun getHost(): String {
        return ""
    }

    override fun handle(action: String): Boolean {
        var result = false
        val callback: String?
        val uri = Uri.parse(action)
        try {
            if (uri.scheme == BRIDGE_HOST) {
                callback = uri.getQueryParameter(PARAM_CALLBACK)
                when (uri.host) {
                    IMPORT_VIA_SUB -> {
                        val name = uri.getQueryParameter("name")
                        val url = uri.getQueryParameter("url")
                        // A missing or empty name or url reports RESULT_WRONG_PARAMS to the
                        // callback and stops with false.
                        if (name.isNullOrEmpty() || url.isNullOrEmpty()) {
                            call(callback, RESULT_WRONG_PARAMS, null)
                            return false
                        }

                        val website = uri.getQueryParameter("webSite")
                        val iconUrl = uri.getQueryParameter("icon")
                        // An absent webSite or icon becomes an empty string, and the first
                        // argument is passed empty.
                        val subItem = AngConfig.SubItemBean("",
                            name,
                            url,
                            website ?: "",
                            iconUrl ?: "")
                        AngConfigManager.addSubItem(subItem, -1)
                        call(callback, RESULT_SUCCESS, null)
                        result = true
                    }

                    OPEN_IN_BROWSER -> {
                        val url = uri.getQueryParameter("url")
                        if (url != null) {
                            JSBridgeWebView.sendToSystem(activity, url)
                        }
                        // Success is reported even when url is absent and nothing was opened.
                        call(callback, RESULT_SUCCESS, null)
                        result = true
                    }

                    WEBVIEW -> {
                        val url = uri.getQueryParameter("url")
                        url?.let {
                            activity.startActivity(WebviewActivity.buildIntent(activity, it, null))
                        }
                        call(callback, RESULT_SUCCESS, null)
                        result = true
                    }

                    else -> {
                    }
                }
            }
        } catch (ex: Exception) {
            // Exceptions are logged, not rethrown; handle then returns false, because result is
            // set only after an action's last call.
            L.error(ex)
        }
        return result

    }

    companion object {
        const val IMPORT_VIA_SUB = "importViaSub"

        private const val OPEN_IN_BROWSER = "openInBrowser"
        private const val WEBVIEW = "webview"
    }
}

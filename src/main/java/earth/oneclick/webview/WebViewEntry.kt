/*
 * Hands a WebView file-chooser request to FileChooserProxyActivity by writing the callback,
 * accepted MIME types and capture flag into that activity's static fields, then starting it. Two
 * overloads handle the array-of-Uri callback and the single-Uri callback, and each clears the
 * other's callback field so only one callback is set per request.
 */
package earth.oneclick.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * @description : 用于webview嵌套h5做上传使用
 */
class WebViewEntry {
    companion object {
        fun showFileChooserForWebview(
            context: Context,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
        ) {
            // Clears the single-Uri callback so a stale one from an earlier request is not left
            // alongside the new array callback.
            FileChooserProxyActivity.filePathCallback = null
            var types = fileChooserParams.acceptTypes
            if (types.size == 1 && !TextUtils.isEmpty(types[0]) && types[0].contains(",")) {
                //单个类型里带逗号，用逗号分隔
                types = types[0].split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            }
            FileChooserProxyActivity.acceptType = types
            FileChooserProxyActivity.capture = fileChooserParams.isCaptureEnabled
            FileChooserProxyActivity.filePathCallbackL = filePathCallback
            FileChooserProxyActivity.fileChooserParams = fileChooserParams
            val intent = Intent(context, FileChooserProxyActivity::class.java)
            context.startActivity(intent)
        }

        fun showFileChooserForWebview(context: Context, filePathCallback: ValueCallback<Uri>, acceptType: String, capture: String?) {
            FileChooserProxyActivity.filePathCallbackL = null
            FileChooserProxyActivity.fileChooserParams = null
            if (!TextUtils.isEmpty(acceptType)) {
                FileChooserProxyActivity.acceptType = acceptType.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            } else {
                FileChooserProxyActivity.acceptType = arrayOf()
            }
            // Only the exact values "camera", "camcorder" or "microphone" turn capture on; null,
            // empty or any other text leaves it false.
            FileChooserProxyActivity.capture = !capture.isNullOrEmpty() && ("camera" == capture || "camcorder" == capture || "microphone" == capture)
            FileChooserProxyActivity.filePathCallback = filePathCallback

            val intent = Intent(context, FileChooserProxyActivity::class.java)
            context.startActivity(intent)
        }
    }
}

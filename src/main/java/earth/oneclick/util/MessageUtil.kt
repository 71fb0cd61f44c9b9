/*
 * Sends messages to the connection service, and from it to the screens and the widget, as
 * broadcasts: the code goes in the "key" extra and the text in "content". The intent is limited to
 * this package, so no other app receives it.
 */
package earth.oneclick.util

import android.content.Context
import android.content.Intent
import earth.oneclick.AppConfig
import earth.oneclick.log.L

object MessageUtil {
    fun sendMsg2Service(ctx: Context, what: Int, content: String) =
        send(ctx, AppConfig.BROADCAST_ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: String) =
        send(ctx, AppConfig.BROADCAST_ACTION_ACTIVITY, what, content)

    private fun send(ctx: Context, action: String, what: Int, content: String) {
        try {
            val intent = Intent(action)
                .setPackage(ctx.packageName)
                .putExtra("key", what)
                .putExtra("content", content)
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            L.error(e)
        }
    }
}

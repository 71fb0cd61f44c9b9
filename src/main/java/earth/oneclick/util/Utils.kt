/*
 * Small helpers shared by the data layer: fresh ids, subscription URL checks, the clipboard and
 * QR codes for sharing a node.
 */
package earth.oneclick.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.extension.toast
import earth.oneclick.log.L

import java.net.URL
import java.util.UUID

object Utils {

    /** A new random id, 32 hex digits without dashes. */
    val uuid: String get() = UUID.randomUUID().toString().replace("-", "")

    /** An http or https URL with a host. */
    fun isValidUrl(value: String?): Boolean = try {
        val url = URL(value?.trim().orEmpty())
        (url.protocol == "http" || url.protocol == "https") && url.host.isNotEmpty()
    } catch (e: Exception) {
        false
    }

    fun setClipboard(context: Context, content: String) {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText(null, content))
    }

    /** The first clip item as text; "" when the clipboard is empty or holds no text. */
    fun getClipboard(context: Context): String {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return manager.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
    }

    /** A square black-on-white QR code of [text], [size] pixels wide; null if encoding fails. */
    fun createQRCode(text: String, size: Int = 800): Bitmap? = try {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val pixels = IntArray(size * size) { i ->
            if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }

    /** [text] as an Editable, for setting the text of an EditText. */
    fun getEditable(text: String): Editable =
        Editable.Factory.getInstance().newEditable(text)

    /** The decimal number in [str], or 0 when it holds none. */
    fun parseInt(str: String?): Int = str?.trim()?.toIntOrNull() ?: 0

    /** Opens [uriString] with the app that handles it; throws ActivityNotFoundException if none. */
    fun openUri(context: Context, uriString: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** [millis] of elapsed time as hours:minutes:seconds, e.g. 3725000 gives "01:02:05". */
    fun parseTime(millis: Long): String {
        val seconds = (millis / 1000).coerceAtLeast(0)
        return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Starts the connection service: the proxy-only one when that setting is on, else the VPN
     * service. false when Android refused to start it.
     */
    fun startVService(context: Context): Boolean {
        val service = if (PreferenceUtils.isProxyOnly) "earth.oneclick.service.CoreProxyOnlyService"
        else "earth.oneclick.service.CoreVpnService"
        return try {
            ContextCompat.startForegroundService(
                context, Intent().setClassName(context, service))
            true
        } catch (e: Exception) {
            L.error(e)
            false
        }
    }

    /** Asks the running service to stop; it answers with MSG_STATE_STOP_SUCCESS. */
    fun stopVService(context: Context) =
        MessageUtil.sendMsg2Service(context, AppConfig.MSG_STATE_STOP, "")

    /** Asks the running service to restart with the current selection and settings. */
    fun restartVService(context: Context) =
        MessageUtil.sendMsg2Service(context, AppConfig.MSG_STATE_RESTART, "")

    /**
     * Starts the connection from the widget or the toggle shortcut; without a selected node it
     * only says so and returns false.
     */
    fun startVServiceFromToggle(context: Context): Boolean {
        if (!AngConfigManager.hasSelection()) {
            toast(R.string.app_tile_first_use)
            return false
        }
        return startVService(context)
    }
}

/*
 * What the classic screen tests share: waiting on the main looper, importing through the store,
 * the nodes the screens list, and the dialog on top.
 */
package earth.oneclick.ui.classic

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.ImportResult
import earth.oneclick.util.SubUpdateResult
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds. */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(5)
    }
}

fun importLinks(text: String): ImportResult {
    var r: ImportResult? = null
    AngConfigManager.importText(text) { r = it }
    waitFor("import") { r != null }
    return r!!
}

fun updateSubs(): SubUpdateResult {
    var r: SubUpdateResult? = null
    AngConfigManager.updateSubscriptions { r = it }
    waitFor("subscription update") { r != null }
    return r!!
}

fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

fun vmess(name: String, port: Int) = "vmess://" + b64("""{"v":"2","ps":"$name","add":"127.0.0.1","port":"$port",""" +
    """"id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp"}""")

/** A port that takes connections while the tests run, and one that refuses them. */
private val listening = ServerSocket(0)
val openPort: Int get() = listening.localPort
val closedPort: Int get() = ServerSocket(0).use { it.localPort }

/** Serves [body] at a local URL, the way a subscription provider would. */
fun serve(body: String): String {
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/") { ex ->
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    http.start()
    return "http://127.0.0.1:${http.address.port}/sub"
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { waitFor { true } }

fun Dialog.tap(id: Int) {
    findViewById<View>(id).performClick()
    waitFor { true }
}

fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    waitFor { true }
}

fun Activity.menu(id: Int) {
    shadowOf(this).clickMenuItem(id)
    waitFor { true }
}

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

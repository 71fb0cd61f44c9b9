/*
 * What the classic screen tests share: the main looper, imports through the store, local ports
 * and a subscription server, and taps.
 */
package earth.oneclick.ui.classic

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import earth.oneclick.util.AngConfigManager
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [done] holds. */
fun waitFor(done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

fun importLinks(text: String) {
    var done = false
    AngConfigManager.importText(text) { done = true }
    waitFor { done }
}

fun updateSubs() {
    var done = false
    AngConfigManager.updateSubscriptions { done = true }
    waitFor { done }
}

fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

fun vmess(name: String, port: Int) = "vmess://" + b64("""{"v":"2","ps":"$name","add":"127.0.0.1","port":"$port",""" +
    """"id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp"}""")

/** A port that takes connections while the tests run, and one that refuses them. */
private val listening = ServerSocket(0)
val openPort: Int get() = listening.localPort
val closedPort: Int get() = ServerSocket(0).use { it.localPort }

/** Serves [body] at a local URL, as a subscription provider would. */
fun serve(body: String): String {
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/") { ex ->
        ex.sendResponseHeaders(200, body.length.toLong())
        ex.responseBody.use { it.write(body.toByteArray()) }
    }
    http.start()
    return "http://127.0.0.1:${http.address.port}/sub"
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun View.tap(id: Int) = findViewById<View>(id).performClick().also { waitFor() }
fun Dialog.tap(id: Int) = findViewById<View>(id).performClick().also { waitFor() }
fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { waitFor() }
fun Activity.menu(id: Int) = shadowOf(this).clickMenuItem(id).also { waitFor() }

/** The next activity this one started, and the class an intent names. */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
val Intent.target: String get() = component!!.className

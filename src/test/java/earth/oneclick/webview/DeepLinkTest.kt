/*
 * The oneclick://importViaSub deep link as Android delivers it: a VIEW intent that starts
 * HomeActivity, or the same link found on the clipboard when HomeActivity resumes. The
 * subscription is served by an HttpServer on 127.0.0.1.
 */
package earth.oneclick.webview

import android.content.Intent
import android.net.Uri
import android.os.Looper
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig
import earth.oneclick.ui.HomeActivity
import earth.oneclick.ui.classic.b64
import earth.oneclick.ui.classic.serve
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    private val app get() = AngApplication.CONTEXT
    private val configs get() = AngConfigManager.configs

    /** Serves a base64 list of two nodes; returns its address. */
    private fun serveSubscription() = serve(b64("trojan://pw@127.0.0.1:8443#first\nsocks://127.0.0.1:1080#second"))

    private fun link(name: String, url: String?) = "oneclick://importViaSub?name=" + URLEncoder.encode(name, "UTF-8") +
        (url?.let { "&url=" + URLEncoder.encode(it, "UTF-8") } ?: "")

    /** Runs the main looper (and its clock) until [done] holds: the update runs on other threads. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun openHome(data: String? = null) {
        val intent = Intent(app, HomeActivity::class.java)
        if (data != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data))
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    /** The subscription [name] once its update has stored content, with its nodes' names. */
    private fun updatedSub(name: String): Pair<AngConfig.SubItemBean, List<String>> {
        idleUntil { configs.subItem.any { it.remarks == name && it.contentHash.isNotEmpty() } }
        val sub = configs.subItem.single { it.remarks == name }
        return sub to configs.servers.filter { it.subid == sub.id }.map { it.remarks }
    }

    @Test
    fun deepLinkAddsTheSubscriptionAndUpdatesIt() {
        val url = serveSubscription()
        openHome(link("Deep", url))
        val (sub, nodes) = updatedSub("Deep")
        assertEquals(url, sub.url)
        assertEquals(listOf("first", "second"), nodes)
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.add_servers_via_subscriptions_success) }
    }

    @Test
    fun linkWithoutUrlIsRefused() {
        openHome(link("Half", null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.add_servers_via_subscriptions_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(configs.subItem.none { it.remarks == "Half" })
    }

    @Test
    fun linkOnTheClipboardIsImportedOnResumeAndCleared() {
        val url = serveSubscription()
        Utils.setClipboard(app, link("Copied", url))
        openHome()
        val (_, nodes) = updatedSub("Copied")
        assertEquals(listOf("first", "second"), nodes)
        assertEquals("", Utils.getClipboard(app))
    }
}

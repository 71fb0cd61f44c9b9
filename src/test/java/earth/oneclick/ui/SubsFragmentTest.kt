/*
 * The Subscriptions tab as a person uses it: a subscription served by an HttpServer on 127.0.0.1
 * is edited from its card's menu, updated, shown with its usage, expiry and skipped entries, its
 * website opened, and deleted with its nodes; then the empty state, the sponsor row and the manual
 * group card.
 */
package earth.oneclick.ui

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.sun.net.httpserver.HttpServer
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.dto.AngConfig.SubUsage
import earth.oneclick.extension.toDateTime
import earth.oneclick.ui.main.SponsorCard
import earth.oneclick.util.AngConfigManager
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubsFragmentTest {
    private val app get() = AngApplication.CONTEXT
    private lateinit var home: HomeActivity
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // stop(0) closes the server without waiting for open exchanges.
        server?.stop(0)
    }

    /**
     * Home starts on its default tab; clicking nav_subs switches to Subscriptions.
     */
    private fun openSubsTab() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.nav_subs).performClick()
        idleMain()
    }

    /**
     * Views are looked up inside the SUBS fragment, so the same ids on other tabs are not matched.
     */
    private fun <T : View> tab(id: Int): T =
        home.supportFragmentManager.findFragmentByTag(HomeActivity.Tab.SUBS.name)!!.requireView().findViewById(id)

    /**
     * Cards are the direct children of the list, in display order.
     */
    private fun card(index: Int): View = tab<ViewGroup>(R.id.list).getChildAt(index)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the card's menu and taps the item titled [title]. */
    private fun cardMenu(index: Int, title: Int) {
        // The card's "more" button opens a popup; its ListView is found in the popup content and
        // the item whose title matches is clicked.
        card(index).findViewById<View>(R.id.more).performClick()
        idleMain()
        // Depth-first search that returns the first ListView, or null if there is none.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) }
        }
        val items = list(shadowOf(app).latestPopupWindow.contentView)!!
        // first() throws if no item has that title.
        val pos = (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).title == app.getString(title) }
        items.performItemClick(null, pos, pos.toLong())
        idleMain()
    }

    @Test
    fun subscriptionIsEditedUpdatedShownOpenedAndDeletedWithItsNodes() {
        // Counts requests to the server, so the test can see when a fetch happens.
        val hits = AtomicInteger()
        // Expiry 100 days from now, in epoch seconds.
        val expire = System.currentTimeMillis() / 1000 + 100 * 86400
        // Port 0 lets the system choose a free port, which is read back for the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { ex ->
                hits.incrementAndGet()
                // Two valid socks links and one unknown scheme, which is to be skipped.
                val body = "socks://127.0.0.1:1080#a\nsocks://127.0.0.1:1081#b\nbogus://x#bad\n".toByteArray()
                // 1073741824 bytes is 1 GiB, so upload plus download is 2 GiB of a 10 GiB total,
                // shown later as "2 GB / 10 GB".
                ex.responseHeaders.add("subscription-userinfo",
                    "upload=1073741824; download=1073741824; total=10737418240; expire=$expire")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server!!.address.port}/sub"
        // Added with no content yet, so nothing has been fetched.
        AngConfigManager.addSubItem(SubItemBean(remarks = "Prov", url = url, webSite = "https://prov.test/"), -1)
        openSubsTab()
        assertEquals("Prov", card(0).text(R.id.name))
        // With a subscription present, the import guide is hidden.
        assertFalse(tab<View>(R.id.import_guide).isVisible)

        // Edit from the card's menu; back in Home, the new subscription is fetched.
        cardMenu(0, R.string.action_edit)
        // Edit launches SubEditActivity for a result with position 0.
        val editIntent = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(0, editIntent.getIntExtra("position", -1))
        val editor = Robolectric.buildActivity(SubEditActivity::class.java, editIntent).setup().get()
        editor.typeIn(R.id.et_remarks, "Renamed")
        editor.tapMenu(R.id.save_config)
        // Returning the editor's result to Home triggers a fetch; a non-empty contentHash means
        // the content was stored.
        shadowOf(home).receiveResult(editIntent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idleMainUntil { AngConfigManager.configs.subItem.single().contentHash.isNotEmpty() }
        idleMain()
        // Exactly one request so far.
        assertEquals(1, hits.get())

        // Updating this one subscription fetches it again (forced), and the card shows the result.
        cardMenu(0, R.string.title_sub_update)
        // Update fetches again even though the content is unchanged; the wait ends at the second
        // hit with the latest dialog closed.
        idleMainUntil { hits.get() == 2 && !ShadowDialog.getLatestDialog().isShowing }
        val subId = AngConfigManager.configs.subItem.single().id
        // Only the two socks links become nodes in the subscription's group.
        assertEquals(2, AngConfigManager.serversInGroup(subId).size)
        val card = card(0)
        assertEquals("Renamed", card.text(R.id.name))
        // expire is in seconds, so it is multiplied by 1000 to get milliseconds for toDateTime.
        val expiry = app.getString(R.string.sub_expire, (expire * 1000).toDateTime())
        assertEquals("2 GB / 10 GB · $expiry", card.text(R.id.usage))
        assertTrue(card.findViewById<View>(R.id.progress).isVisible)
        // The info line starts with the node count followed by a separator.
        assertTrue(card.text(R.id.info), card.text(R.id.info).startsWith(app.getString(R.string.sub_node_count, 2) + " · "))
        // One skipped entry is counted in the warning.
        assertEquals(app.getString(R.string.sub_skipped_view, 1), card.text(R.id.warning_text))

        // The skipped list names the entry and offers the website.
        card.findViewById<View>(R.id.warning).performClick()
        idleMain()
        // The skipped list names the entry by its fragment, "bad".
        val skipped = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(skipped.findViewById<TextView>(android.R.id.message)!!.text.contains("bad"))
        // The neutral button opens the provider website.
        answerDialog(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("https://prov.test/", shadowOf(home).nextStartedActivity.dataString)
        // The card menu offers the same website as a VIEW intent.
        cardMenu(0, R.string.sub_open_website)
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)

        // The confirmed delete removes the subscription and its nodes, empties the list and shows
        // the import guide again.
        cardMenu(0, R.string.action_delete)
        answerDialog()
        assertTrue(AngConfigManager.configs.subItem.isEmpty())
        assertTrue(AngConfigManager.configs.servers.isEmpty())
        assertEquals(0, tab<ViewGroup>(R.id.list).childCount)
        assertTrue(tab<View>(R.id.import_guide).isVisible)
    }

    @Test
    fun emptyStateOffersTheSponsorAndManualNodesGetTheirOwnCard() {
        // A manual node that belongs to no subscription.
        AngConfigManager.saveServer("", "m", Core.parseLink("socks://127.0.0.1:1080#m"))
        openSubsTab()
        assertTrue(tab<View>(R.id.import_guide).isVisible)
        // With no subscriptions, the refresh button is hidden.
        assertFalse(tab<View>(R.id.btn_refresh).isVisible)
        val manual = card(0)
        // Manual nodes get a group card with a node count; its "more" button is INVISIBLE, not
        // GONE.
        assertEquals(app.getString(R.string.server_group_manual), manual.text(R.id.name))
        assertTrue(manual.text(R.id.info).startsWith(app.getString(R.string.sub_node_count, 1)))
        assertEquals(View.INVISIBLE, manual.findViewById<View>(R.id.more).visibility)
        // The sponsor row opens SponsorCard.url.
        tab<ViewGroup>(R.id.sponsor_slot).findViewById<View>(R.id.sponsor_row).performClick()
        assertEquals(SponsorCard.url, shadowOf(home).nextStartedActivity.dataString)

        // Usage without a total shows the amount used; an expiry in the past says so.
        AngConfigManager.addSubItem(SubItemBean(remarks = "Old", url = "https://old.test/s")
            .also { it.usage = SubUsage(download = 2048, expire = 1_000_000) }, -1)
        // Tapping nav_subs again rebuilds the cards, so the new subscription shows at index 0,
        // ahead of the manual card.
        home.findViewById<View>(R.id.nav_subs).performClick()
        idleMain()
        // expire 1_000_000 seconds is 1_000_000_000 ms, a time long past, so the expired wording
        // is used.
        val expired = app.getString(R.string.sub_expired, 1_000_000_000L.toDateTime())
        // Without a total, the 2048 downloaded bytes show as "2 KB" used and no progress bar
        // appears.
        assertEquals(app.getString(R.string.sub_usage, "2 KB") + " · " + expired, card(0).text(R.id.usage))
        assertFalse(card(0).findViewById<View>(R.id.progress).isVisible)
        assertFalse(tab<View>(R.id.import_guide).isVisible)
        // Clicking the manual card, now at index 1, switches Home to the NODES tab.
        card(1).performClick()
        idleMain()
        assertEquals(HomeActivity.Tab.NODES, home.currentTab)
    }
}

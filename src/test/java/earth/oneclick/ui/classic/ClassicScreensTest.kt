/*
 * The classic settings screen, the add screen and the subscription list as a person uses them:
 * what they show, the screens they open and the settings they save.
 */
package earth.oneclick.ui.classic

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.ui.*
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.Utils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts its screen with Robolectric.buildActivity and drives it with taps, each
 * followed by running the main looper, so that store callbacks and view refreshes finish before
 * the asserts. The store is filled through importLinks and AngConfigManager.addSubItem.
 */
@RunWith(RobolectricTestRunner::class)
class ClassicScreensTest {
    /**
     * Reads the text of every given TextView id in order, so one assertEquals can check several
     * values at once.
     */
    private fun SimpleSettingsActivity.text(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    /**
     * Searches the view tree depth first and returns the first EditText it meets, or the view
     * itself if it is one. Returns null when there is none. The port dialog's field is found this
     * way, not by an id.
     */
    private fun View.edit(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).edit() } }

    /** Taps [row], types [value] into the port dialog and confirms it. */
    private fun SimpleSettingsActivity.enterPort(row: Int, value: String) {
        tap(row)
        // The cast throws if the row opened something other than an AlertDialog, so a changed
        // dialog type fails here rather than later.
        val dialog = latestDialog() as AlertDialog
        dialog.window!!.decorView.edit()!!.setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the save and the row refresh that the positive button triggers run before the
        // caller reads the port.
        waitFor()
    }

    @Test
    fun showsTheNodeAndCountsOpensItsScreensAndSavesItsSettings() {
        // setup() takes the activity through create and resume, so the rows already show what the
        // store holds.
        val controller = Robolectric.buildActivity(SimpleSettingsActivity::class.java).setup()
        val screen = controller.get()
        val card = screen.findViewById<View>(R.id.selected_server_info)
        // An empty store: no node card, and zero counts.
        assertEquals(View.GONE, card.visibility)
        assertEquals(listOf("0", "0"), screen.text(R.id.setting_servers_value, R.id.setting_subscriptions_value))

        // After these calls the store holds two nodes, A and B, and one subscription.
        // pause().resume() below makes the screen read the store again.
        importLinks(vmess("A", 443))
        importLinks("socks://127.0.0.1:1080#B")
        AngConfigManager.addSubItem(SubItemBean(remarks = "S", url = "https://s.example/sub"), -1)
        controller.pause().resume()
        assertEquals(View.VISIBLE, card.visibility)
        // The card shows A, the first node imported. The two counts read 2 nodes and 1
        // subscription.
        assertEquals(listOf("A", "2", "1"), screen.text(R.id.server_name, R.id.setting_servers_value, R.id.setting_subscriptions_value))
        val chips = screen.findViewById<ViewGroup>(R.id.server_type)
        assertEquals(listOf("VMess"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })

        val rows = listOf(
            R.id.setting_servers to ServerListActivity::class.java,
            R.id.setting_subscriptions to SubSettingActivity::class.java,
            R.id.setting_custom_routing_proxy to CustomRoutingSettingActivity::class.java,
            R.id.setting_custom_routing_direct to CustomRoutingSettingActivity::class.java,
            R.id.setting_logcat to LogcatActivity::class.java,
            R.id.setting_about to AboutActivity::class.java,
        )
        // Each row is tapped and its started intent is taken at once. nextStarted consumes a
        // queue, so the order keeps each intent paired with its row, and !! fails if a row starts
        // nothing.
        val opened = rows.map { (row, _) -> screen.tap(row).let { screen.nextStarted()!! } }
        assertEquals(rows.map { it.second.name }, opened.map { it.target })
        // Entries 2 and 3 are the two custom routing rows. They open the same activity and differ
        // only in their "tag" extra.
        assertEquals(listOf("proxy", "direct"), opened.subList(2, 4).map { it.getStringExtra("tag") })

        // The sheets; the language row shows the choice when the screen comes back.
        screen.tap(R.id.setting_routing_mode)
        latestDialog().tap(R.id.routing_mode_global)
        // The Global choice is stored as "0", and the row's label updates while the screen is
        // still showing.
        assertEquals("0" to listOf("Global"), PreferenceUtils.routingMode to screen.text(R.id.setting_routing_mode_value))
        screen.tap(R.id.setting_language)
        latestDialog().tap(R.id.language_en_us)
        // The language label only changes after a pause and resume.
        controller.pause().resume()
        assertEquals("en_us" to listOf("English"), PreferenceUtils.languageMode to screen.text(R.id.setting_language_value))

        // Allow-LAN: the row flips the switch, which saves it.
        screen.tap(R.id.setting_allow_lan_connect)
        // The tap went to the row, not the switch, and the switch state and the stored preference
        // both follow it.
        assertTrue(screen.findViewById<SwitchCompat>(R.id.setting_allow_lan_connect_switch).isChecked)
        assertTrue(PreferenceUtils.getAllowLanConnect())

        // The ports; a blank entry changes nothing.
        screen.enterPort(R.id.setting_sock5_proxy_port, "1081")
        screen.enterPort(R.id.setting_http_proxy_port, "1082")
        // A blank entry, "  ", after 1082 leaves the HTTP port at 1082.
        screen.enterPort(R.id.setting_http_proxy_port, "  ")
        assertEquals(listOf("1081", "1082"), listOf(PreferenceUtils.socksPort, PreferenceUtils.getHttpPort()))
        assertEquals(listOf("1081", "1082"), screen.text(R.id.setting_sock5_proxy_port_value, R.id.setting_http_proxy_port_value))
    }

    /**
     * A fresh add screen for each phase, because a successful import finishes the screen.
     */
    private fun openAdd() = Robolectric.buildActivity(AddServerEntryActivity::class.java).setup().get()

    private fun AddServerEntryActivity.fromSheet(id: Int) {
        tap(R.id.add_server_by_config)
        val sheet = latestDialog()
        sheet.tap(id)
        // Picking an option must dismiss the sheet.
        assertFalse(sheet.isShowing)
    }

    @Test
    fun importsFromClipboardOpensEachFormAndSubscriptions() {
        val screen = openAdd()
        // Text that holds no node is refused and the screen stays.
        Utils.setClipboard(AngApplication.CONTEXT, "not a node")
        screen.fromSheet(R.id.import_clipboard)
        // On refused text, no activity is started and the screen stays open.
        assertNull(screen.nextStarted())
        assertFalse(screen.isFinishing)
        // A link is imported and the list opens in place of this screen.
        Utils.setClipboard(AngApplication.CONTEXT, vmess("Clip", 443))
        screen.fromSheet(R.id.import_clipboard)
        // The import reports through a callback, so the test waits for the screen to finish
        // instead of checking at once.
        waitFor { screen.isFinishing }
        assertEquals(listOf("Clip"), AngConfigManager.configs.servers.map { it.remarks })
        assertEquals(ServerListActivity::class.java.name, screen.nextStarted()!!.target)

        // A new screen is needed because the first one has finished.
        val again = openAdd()
        val forms = mapOf(
            R.id.import_manually_vmess to ServerActivity::class.java,
            R.id.import_manually_ss to Server3Activity::class.java,
            R.id.import_manually_socks to Server4Activity::class.java,
            R.id.import_manually_trojan to ServerTrojanActivity::class.java,
        )
        for ((id, form) in forms) {
            again.fromSheet(id)
            // Each manual form option opens its own editor activity.
            assertEquals(form.name, again.nextStarted()!!.target)
        }

        // With no subscription yet the editor opens for a new one; with one, the list does.
        again.tap(R.id.add_server_by_sub)
        val editor = again.nextStarted()!!
        // getIntExtra defaults to 0 here, so -1 can only come from the extra the screen set.
        assertEquals(SubEditActivity::class.java.name to -1, editor.target to editor.getIntExtra("position", 0))
        assertTrue(again.isFinishing)
        // Saved there, it leads to the list, which fetches the new subscription's nodes.
        val form = Robolectric.buildActivity(SubEditActivity::class.java, editor).setup().get()
        form.findViewById<EditText>(R.id.et_remarks).setText("Entry")
        // The served body is one base64 vmess link, and the local server answers it at any path.
        form.findViewById<EditText>(R.id.et_url).setText(serve(b64(vmess("Fetched", 443))))
        form.menu(R.id.save_config)
        // The list is built from the intent the editor started after its save.
        val list = Robolectric.buildActivity(ServerListActivity::class.java, form.nextStarted()).setup().get()
        // Auto and "Clip" in the manual group, Auto and "Fetched" in the subscription's.
        waitFor { list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 4 }
        val sub = AngConfigManager.configs.subItem.single()
        assertEquals("Entry" to listOf("Fetched"), sub.remarks to AngConfigManager.serversInGroup(sub.id).map { it.remarks })
        // Replaces the subscription with another, so that add_server_by_sub now finds one and
        // opens the subscription list.
        AngConfigManager.removeSubItem(0)
        AngConfigManager.addSubItem(SubItemBean(remarks = "S", url = "https://s.example/sub"), -1)
        val third = openAdd()
        third.tap(R.id.add_server_by_sub)
        assertEquals(SubSettingActivity::class.java.name, third.nextStarted()!!.target)
    }

    /**
     * Defaults to -2 so that a missing extra cannot pass as -1 or as a list position.
     */
    private fun SubSettingActivity.openedPosition(): Int = nextStarted()!!.let {
        assertEquals(SubEditActivity::class.java.name, it.target)
        it.getIntExtra("position", -2)
    }

    @Test
    fun listsSubscriptionsAndOpensTheEditor() {
        val controller = Robolectric.buildActivity(SubSettingActivity::class.java).setup()
        val screen = controller.get()
        // With no subscriptions the empty state shows, and its button opens the editor for a new
        // entry.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty_wrapper).visibility)
        screen.tap(R.id.empty_button)
        assertEquals(-1, screen.openedPosition())

        // Back from the editor with two subscriptions saved.
        AngConfigManager.addSubItem(SubItemBean(remarks = "First", url = "https://a.example/sub"), -1)
        AngConfigManager.addSubItem(SubItemBean(remarks = "Second", url = "https://b.example/sub"), -1)
        controller.pause().resume()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.empty_wrapper).visibility)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The RecyclerView binds its rows only after layout, so the test waits until row 1 has a
        // holder.
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Second", second.findViewById<TextView>(R.id.tv_name).text)
        // Tapping the row's wrapper opens the editor at that row's index.
        second.tap(R.id.wrapper)
        assertEquals(1, screen.openedPosition())

        // The add action always opens the editor for a new entry, at position -1.
        screen.menu(R.id.add_config)
        assertEquals(-1, screen.openedPosition())
    }
}

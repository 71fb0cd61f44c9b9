/*
 * The launcher, the Home and Nodes tabs and the add sheet as a user drives them: activities from
 * Robolectric, taps on their views, imports through the clipboard row of the add sheet. Nodes
 * point at 127.0.0.1 only; the latency test connects to a ServerSocket there.
 */
package earth.oneclick.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.stub.ExitLocationServer
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.Utils
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    /**
     * Lateinit, and read by settle, tab, nav and every helper built on them, so each test must
     * call startHome or assign it, as the splash test does, before using any of them; otherwise
     * the first access throws UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    /**
     * Keyed by service class name, so a second start of the same service reuses its controller and
     * only delivers another start command. In the connect test, connect and disconnect both reach
     * one controller instead of creating a second instance.
     */
    private val services = HashMap<String, ServiceController<out Service>>()

    @After
    fun tearDown() {
        // Destroys every service that settle created, so a service still running after the connect
        // test is shut down before the next test.
        services.values.forEach { it.destroy() }
        // The connect test points the exit lookup at a local stub through this property; clearing
        // it stops later tests from reaching a server that has already been closed.
        System.clearProperty(AppConfig.LOCATION_URL_PROPERTY)
    }

    /**
     * Robolectric queues main-looper work posted by clicks and fragment transactions; it runs only
     * when the looper is idled here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs what the app started: services get their start command, as Android would. */
    private fun settle() {
        // Runs queued UI work first, since a tap may post the startService call rather than making
        // it at once.
        idle()
        while (true) {
            // Robolectric records startService intents but does not run them; null ends the loop
            // once every recorded start has been handled.
            val started = shadowOf(home.application).nextStartedService ?: break
            val name = started.component!!.className
            // Class.forName returns Class<*>; the cast holds for any intent that names a Service
            // subclass.
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) {
                // The service is created only the first time its name is seen, so onCreate runs
                // once per class.
                Robolectric.buildService(Class.forName(name) as Class<out Service>, started).create()
            }.startCommand(0, 1)
            // Idles after each start so a start that this service triggers in turn is recorded and
            // handled by the next pass.
            idle()
        }
    }

    private fun startHome() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
    }

    /**
     * Tab fragments are tagged with the enum name. The !! fails at once if that tab was never
     * added, and requireView throws if its view is gone.
     */
    private fun tab(tab: HomeActivity.Tab): View =
        home.supportFragmentManager.findFragmentByTag(tab.name)!!.requireView()

    /**
     * The caller picks the view type; a wrong choice fails with ClassCastException where the
     * result is used.
     */
    private fun <T : View> onTab(tab: HomeActivity.Tab, id: Int): T = tab(tab).findViewById(id)

    private fun tap(tab: HomeActivity.Tab, id: Int) {
        onTab<View>(tab, id).performClick()
        idle()
    }

    /**
     * Bottom navigation ids live in the activity layout, not inside a tab fragment, so this
     * searches from home.
     */
    private fun nav(id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The helpers below assume the latest dialog is the one the previous tap just opened.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps [label] in the item list of the latest alert dialog. */
    private fun chooseItem(label: String) {
        val list: ListView = (latestDialog() as AlertDialog).listView
        // Items are matched on their toString; first throws NoSuchElementException when no item
        // has that label.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // Passes a view built by the dialog's own adapter, so the item click listener receives the
        // real position.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        idle()
    }

    private fun confirm() {
        (latestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Puts [text] on the clipboard and imports it through the add sheet's clipboard row. */
    private fun importViaSheet(text: String, expectedServers: Int) {
        Utils.setClipboard(home, text)
        tap(HomeActivity.Tab.HOME, R.id.btn_add)
        // The add sheet is itself the latest dialog, so its rows are found on it.
        latestDialog().findViewById<View>(R.id.add_by_clipboard).performClick()
        // Waits until the store holds expectedServers servers instead of assuming the click
        // imported them at once. The count is the running total, not the number added: the
        // long-press test passes 4 and then 5.
        idleMainUntil { AngConfigManager.configs.servers.size == expectedServers }
        // One more idle lets the UI refresh that follows the import run.
        idle()
    }

    /**
     * A getter, so each use finds the list again in the current Nodes tab view; the Nodes tab must
     * already have been opened.
     */
    private val list get() = onTab<RecyclerView>(HomeActivity.Tab.NODES, R.id.list)

    /** The card at [pos] of the node list, bound by the list's own adapter. */
    private fun card(pos: Int): View {
        // Binds a new holder through the adapter instead of reading the list's children, so
        // positions outside the laid-out area still work and the text comes from adapter data.
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(pos))
        adapter.bindViewHolder(holder, pos)
        return holder.itemView
    }

    private fun cardText(pos: Int, id: Int) = card(pos).findViewById<TextView>(id).text.toString()

    /**
     * Position 0 is the auto-select entry, as the expected name lists in the tests show.
     */
    private fun cardNames() = (0 until list.adapter!!.itemCount).map { cardText(it, R.id.name) }

    /**
     * indexOf gives -1 for an unknown name, which makes card fail; the tap target is the R.id.card
     * view inside the item, not the item root.
     */
    private fun cardOf(name: String) = card(cardNames().indexOf(name)).findViewById<View>(R.id.card)

    private fun groupLabels(): List<String> {
        val row = onTab<ViewGroup>(HomeActivity.Tab.NODES, R.id.group_tabs)
        // Each group tab carries a label made of the group name, two spaces and the node count,
        // for example the manual group with 4 nodes.
        return (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() }
    }

    private fun localSocket() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    /** The first view of [type] in the tree under this one. */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun vmess(name: String, port: Int) = "vmess://" + b64(
        """{"v":"2","ps":"$name","add":"127.0.0.1","port":"$port","id":"b831381d-6324-4d53-ad4f-8cda48b30811","net":"tcp"}"""
    )

    /**
     * Four links of four schemes on ports 1 to 4, one per line. Imported, they become four nodes,
     * and the Nodes list also shows the auto-select entry.
     */
    private val links = listOf(
        vmess("vm-a", 1),
        "ss://" + b64("aes-128-gcm:secret") + "@127.0.0.1:2#ss-b",
        "trojan://pw@127.0.0.1:3#tj-c",
        "socks://127.0.0.1:4#sk-d",
    ).joinToString("\n")

    @Test
    fun splashShowsVersionThenHome() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals("3.0.0", launch.findViewById<TextView>(R.id.version).text.toString())
        // The application set up the store and copied the rule sets.
        assertTrue(File(Core.ruleSetDir(AngApplication.CONTEXT), "geoip-cn.srs").exists())
        // Moves the clock 600 ms, enough for the splash's delayed start of HomeActivity to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(launch.isFinishing)
        // Reuses the intent the splash sent, so Home starts as it would from the launcher.
        home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        idle()
        assertEquals(HomeActivity.Tab.HOME, home.currentTab)
        assertEquals(home.getString(R.string.home_disconnected), onTab<TextView>(HomeActivity.Tab.HOME, R.id.status_text).text)
    }

    @Test
    fun routingModeRowsStoreTheMode() {
        startHome()
        // With no tap yet the mode reads "3". The loop taps global ("0"), direct ("9") and then
        // auto, so the last step returns the mode to "3".
        assertEquals("3", PreferenceUtils.routingMode)
        for ((id, mode) in listOf(R.id.mode_global to "0", R.id.mode_direct to "9", R.id.mode_auto to "3")) {
            tap(HomeActivity.Tab.HOME, id)
            assertEquals(mode, PreferenceUtils.routingMode)
            assertTrue(onTab<View>(HomeActivity.Tab.HOME, id).isSelected)
        }
    }

    @Test
    fun connectButtonRunsTheServiceAndHomeShowsTimeTrafficAndExit() {
        fun homeText(id: Int) = onTab<TextView>(HomeActivity.Tab.HOME, id).text.toString()
        ExitLocationServer.start().use { exit ->
            System.setProperty(AppConfig.LOCATION_URL_PROPERTY, exit.url())
            localSocket().use { node ->
                startHome()
                PreferenceUtils.isProxyOnly = true
                // Binds port 0 and closes it again, taking a local port that was free at that
                // moment.
                PreferenceUtils.socksPort = ServerSocket(0).use { it.localPort }.toString()
                // The notification permission is granted before connecting.
                shadowOf(home.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                importViaSheet("socks://127.0.0.1:${node.localPort}#only", 1)
                tap(HomeActivity.Tab.HOME, R.id.fab_connect)
                // The connect tap only records a service start; settle creates that service and
                // runs it.
                settle()
                assertEquals(home.getString(R.string.notification_connected), homeText(R.id.status_text))
                // The elapsed time ticks, traffic arrives from the core and the exit is looked up.
                val deadline = System.currentTimeMillis() + 20_000
                // Polls until three things hold: an exit in the Netherlands, at least one speed
                // sample, and an elapsed time from 00:00:01 to 00:00:09. It gives up after 20
                // seconds.
                while (!homeText(R.id.exit_place).startsWith("Netherlands") || home.speedHistory.isEmpty() ||
                    !homeText(R.id.status_extra).matches(Regex("00:00:0[1-9]"))) {
                    check(System.currentTimeMillis() < deadline) { "no exit or time" }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    // Sleeps real time as well as advancing the looper, since these conditions
                    // depend on work the looper alone does not move forward.
                    Thread.sleep(100)
                }
                assertEquals("Netherlands · Amsterdam", homeText(R.id.exit_place))
                assertEquals("NL", homeText(R.id.exit_code))

                // A second tap on the same button disconnects; afterwards the exit place resets to
                // a dash.
                tap(HomeActivity.Tab.HOME, R.id.fab_connect)
                settle()
                assertEquals(home.getString(R.string.home_disconnected), homeText(R.id.status_text))
                assertEquals("—", homeText(R.id.exit_place))
            }
        }
    }

    @Test
    fun clipboardImportFillsTheNodesTabAndSearchAndPickShowOnHome() {
        startHome()
        importViaSheet(links, 4)
        nav(R.id.nav_nodes)
        // One group, the manual group, holding all four imported nodes.
        assertEquals(listOf(home.getString(R.string.server_group_manual) + "  4"), groupLabels())
        assertEquals(listOf(home.getString(R.string.server_auto_select), "vm-a", "ss-b", "tj-c", "sk-d"), cardNames())

        tap(HomeActivity.Tab.NODES, R.id.btn_search)
        // "SS" finds "ss-b" despite the case difference, and no other remark contains "ss".
        onTab<EditText>(HomeActivity.Tab.NODES, R.id.search_input).setText("SS")
        idle()
        assertEquals(listOf("ss-b"), cardNames())
        tap(HomeActivity.Tab.NODES, R.id.search_close)

        cardOf("tj-c").performClick()
        nav(R.id.nav_home)
        assertEquals("tj-c", onTab<TextView>(HomeActivity.Tab.HOME, R.id.node_name).text.toString())

        nav(R.id.nav_nodes)
        // Tapping the auto-select entry at position 0 makes Home show the auto-select label and
        // sets isAutoSelected.
        card(0).findViewById<View>(R.id.card).performClick()
        nav(R.id.nav_home)
        assertEquals(home.getString(R.string.server_auto_select), onTab<TextView>(HomeActivity.Tab.HOME, R.id.node_name).text.toString())
        assertTrue(AngConfigManager.isAutoSelected)
    }

    @Test
    fun addSheetRowsOpenScannerFormsEditorAndHelp() {
        startHome()
        shadowOf(home.application).grantPermissions(Manifest.permission.CAMERA)
        fun sheetRow(id: Int) {
            tap(HomeActivity.Tab.HOME, R.id.btn_add)
            latestDialog().findViewById<View>(id).performClick()
            idle()
        }
        sheetRow(R.id.add_by_qr)
        val scan = shadowOf(home).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component?.className)
        // Delivers a scanned link as the scanner's result; the next line waits for it to become
        // the only server.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(ScannerActivity.EXTRA_SCAN_RESULT, "socks://127.0.0.1:4#scanned"))
        idleMainUntil { AngConfigManager.configs.servers.size == 1 }

        sheetRow(R.id.add_manually)
        // Choosing Shadowsocks in the manual list opens Server3Activity.
        chooseItem("Shadowsocks")
        assertEquals("earth.oneclick.ui.Server3Activity", shadowOf(home).nextStartedActivity.component?.className)
        sheetRow(R.id.add_by_sub)
        assertEquals("earth.oneclick.ui.SubEditActivity", shadowOf(home).nextStartedActivity.component?.className)
        sheetRow(R.id.add_more)
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun unusableEntriesAreListedAsSkipped() {
        startHome()
        // One usable line and one with an unknown scheme, so exactly one server is imported.
        Utils.setClipboard(home, "trojan://pw@127.0.0.1:3#ok\nfoo://x#bad")
        tap(HomeActivity.Tab.HOME, R.id.btn_add)
        latestDialog().findViewById<View>(R.id.add_by_clipboard).performClick()
        idleMainUntil { AngConfigManager.configs.servers.size == 1 }
        idle()
        val report = latestDialog() as AlertDialog
        assertTrue(report.isShowing)
        // The report lists each skipped entry as its remark, a colon and the reason.
        assertEquals("bad: unsupported link type: foo", report.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun longPressRenamesSharesAndDeletesAndSelectModeDeletesSeveral() {
        startHome()
        importViaSheet(links, 4)
        // A Hysteria2 node has no editor, so Edit only renames it.
        importViaSheet("""{"outbounds":[{"type":"hysteria2","tag":"hy-e","server":"127.0.0.1","server_port":5,"password":"p"}]}""", 5)
        nav(R.id.nav_nodes)

        cardOf("hy-e").performLongClick()
        chooseItem(home.getString(R.string.action_edit))
        // The rename field is found by type under the dialog's decor view.
        latestDialog().window!!.decorView.find(EditText::class.java)!!.setText("renamed")
        confirm()
        assertTrue("renamed" in cardNames())

        cardOf("tj-c").performLongClick()
        chooseItem(home.getString(R.string.share_method_export_to_clipboard))
        // Export to the clipboard gives back the exact link the node was imported from.
        assertEquals("trojan://pw@127.0.0.1:3#tj-c", Utils.getClipboard(home))
        cardOf("tj-c").performLongClick()
        chooseItem(home.getString(R.string.share_method_qr_code))
        assertTrue(latestDialog().findViewById<ImageView>(R.id.iv_qcode).drawable != null)

        cardOf("renamed").performLongClick()
        chooseItem(home.getString(R.string.action_delete))
        confirm()
        assertEquals(listOf(home.getString(R.string.server_auto_select), "vm-a", "ss-b", "tj-c", "sk-d"), cardNames())
        // Deleting the renamed node brings the group count back to 4.
        assertEquals(listOf(home.getString(R.string.server_group_manual) + "  4"), groupLabels())

        tap(HomeActivity.Tab.NODES, R.id.btn_more)
        // The more menu is a popup window, so its ListView is found inside the popup's content
        // view.
        val items = shadowOf(home.application).latestPopupWindow.contentView.find(ListView::class.java)!!
        val manage = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == home.getString(R.string.title_manage_servers) }
        items.performItemClick(items.adapter.getView(manage, null, items), manage, manage.toLong())
        idle()
        // In select mode a tap marks a card instead of choosing the node, and the title then shows
        // the count, 2.
        cardOf("vm-a").performClick()
        cardOf("tj-c").performClick()
        assertEquals(home.getString(R.string.nodes_selected_count, 2), onTab<TextView>(HomeActivity.Tab.NODES, R.id.title).text)
        tap(HomeActivity.Tab.NODES, R.id.btn_delete)
        confirm()
        assertEquals(listOf("ss-b", "sk-d"), AngConfigManager.configs.servers.map { it.remarks })
        // The search button showing again means select mode has ended after the delete.
        assertEquals(View.VISIBLE, onTab<View>(HomeActivity.Tab.NODES, R.id.btn_search).visibility)
    }

    @Test
    fun latencyTestMarksEachNodeWithADelayOrAFailure() {
        localSocket().use { open ->
            val closed = localSocket().run { close(); localPort }
            startHome()
            importViaSheet(vmess("up", open.localPort) + "\n" + vmess("down", closed), 2)
            nav(R.id.nav_nodes)
            // Selecting "up" makes Home's detail line show its delay once the test ends.
            cardOf("up").performClick()
            tap(HomeActivity.Tab.NODES, R.id.fab_test)
            // A testResult of 0 means not yet tested, so this waits until every node has a result.
            idleMainUntil { AngConfigManager.configs.servers.none { it.testResult == 0 } }
            idle()
            val up = cardNames().indexOf("up")
            assertTrue(cardText(up, R.id.latency).matches(Regex("\\d+ ms")))
            assertEquals(home.getString(R.string.server_test_timeout), cardText(cardNames().indexOf("down"), R.id.latency))
            // The test icon is visible again once the run ends.
            assertEquals(View.VISIBLE, onTab<View>(HomeActivity.Tab.NODES, R.id.fab_test_icon).visibility)
            nav(R.id.nav_home)
            assertTrue(onTab<TextView>(HomeActivity.Tab.HOME, R.id.node_detail).text.endsWith(" ms"))
        }
    }
}

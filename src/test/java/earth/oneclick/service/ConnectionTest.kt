/*
 * Connecting and disconnecting as the app does it, with Robolectric as Android: services the app
 * starts get their start command, a service that stops itself is destroyed, and the main looper
 * runs. The nodes point at 127.0.0.1; the exit lookup goes to the local ExitLocationServer. The VPN
 * device is TunDevice below: establish hands out one end of a pipe.
 */
package earth.oneclick.service

import android.Manifest
import android.app.Activity
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.Looper
import android.view.View
import android.widget.TextView
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.dto.AngConfig.ServerBean
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.receiver.WidgetProvider
import earth.oneclick.start.NumberedFd
import earth.oneclick.start.TunDevice
import earth.oneclick.stub.ExitLocationServer
import earth.oneclick.ui.HomeActivity
import earth.oneclick.ui.ScScannerActivity
import earth.oneclick.ui.ScSwitchActivity
import earth.oneclick.ui.ScannerActivity
import earth.oneclick.ui.main.ExitLocator
import earth.oneclick.ui.main.NodeActions
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.Utils
import io.nekohasekai.libbox.BoxService
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunDevice::class, NumberedFd::class])
class ConnectionTest {

    /**
     * A getter, so the context is read when used rather than when the test object is built.
     */
    private val app get() = AngApplication.CONTEXT
    /**
     * Running services by class name, one instance per class as Android keeps them. Each is
     * created on its first start and destroyed when it stops itself or at tearDown. Insertion
     * order decides which self-stopped service settle ends first.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Sockets that node opened and keeps open, so their ports stay taken and accept connections.
     * They are closed in tearDown.
     */
    private val listening = ArrayList<ServerSocket>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own lookup server and
     * closes it in tearDown.
     */
    private val lookup = ExitLocationServer.start()

    @Before
    fun lookUpTheExitHere() {
        // Points the app's exit lookups at the local server before each test. The property is
        // cleared afterwards.
        System.setProperty(AppConfig.LOCATION_URL_PROPERTY, lookup.url())
    }

    @After
    fun tearDown() {
        // Services still alive at the end are destroyed here, since a failed assertion can leave a
        // connection up.
        services.values.forEach { it.destroy() }
        listening.forEach { it.close() }
        System.clearProperty(AppConfig.LOCATION_URL_PROPERTY)
        lookup.close()
    }

    /** A node whose server answers on 127.0.0.1 (or refuses when [open] is false). */
    private fun node(guid: String, group: String = "", open: Boolean = true): ServerBean {
        // Port 0 lets the system pick a free port. Keeping the socket listening makes the node's
        // server reachable.
        val port = ServerSocket(0).also { listening.add(it) }.localPort
        // For a refusing node, the socket is closed at once. The port was just free and now
        // nothing listens on it, so connections to it are refused, as with node("down", open =
        // false).
        if (!open) listening.removeAt(listening.size - 1).close()
        // The link goes through the app's own Core.parseLink, so the node matches what an imported
        // socks link gives.
        return ServerBean(guid = guid, subid = group, remarks = guid,
            node = Core.parseLink("socks://127.0.0.1:$port#$guid"))
    }

    /**
     * Adds [servers] and selects [selected] in the first server's group. It also sets the mode and
     * picks a SOCKS port: the socket is closed by use right away, leaving that port free for the
     * core.
     */
    private fun given(proxyOnly: Boolean, vararg servers: ServerBean, selected: String = "auto") {
        AngConfigManager.configs.servers.addAll(servers)
        AngConfigManager.select(servers.first().subid, selected)
        PreferenceUtils.isProxyOnly = proxyOnly
        PreferenceUtils.socksPort = ServerSocket(0).use { it.localPort }.toString()
    }

    /** Plays Android until nothing more happens: started services run, self-stopped ones end. */
    private fun settle() {
        while (true) {
            // Runs posted work first, since that is where the app asks for services to start.
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedService
            if (started != null) {
                // Every start here is expected to name its class. An implicit intent fails the
                // test at the !! instead of being skipped.
                val name = started.component!!.className
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<out Service>, started).create()
                }.startCommand(0, 1)
                // Loops again before looking for stops, because starting a service can queue
                // further starts or posts.
                continue
            }
            // A self-stopped service is ended only when no start is waiting. The loop ends once
            // neither a start nor a stop is left.
            val stopped = services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf } ?: break
            services.remove(stopped.key)!!.destroy()
        }
    }

    /** The keys of the service's broadcasts to the app so far, with their content. */
    private fun states(): List<Pair<Int, String>> = shadowOf(app).broadcastIntents
        .filter { it.action == AppConfig.BROADCAST_ACTION_ACTIVITY }
        .map { it.getIntExtra("key", 0) to (it.getStringExtra("content") ?: "") }

    /** Plays Android, letting the clock run, until [done] holds (the core answers on its own threads). */
    private fun settleUntil(done: () -> Boolean) {
        // A 30-second deadline in nanoseconds. The core answers on its own threads, so real time
        // has to pass.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out" }
            settle()
            // Moves the looper's clock 100 ms each round so delayed posts fall due, such as the
            // elapsed-time text checked below. The short sleep gives the core's threads a turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun startHome(): HomeActivity {
        // Notifications are allowed before Home starts, as a user would have allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Settles after setup, so whatever Home asked for while starting has already run.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }
    }

    private fun HomeActivity.tap(tab: HomeActivity.Tab, id: Int) {
        // Each tab is a fragment tagged with its Tab name. The view is looked up inside that
        // fragment, and Android is played until quiet after the click.
        supportFragmentManager.findFragmentByTag(tab.name)!!.requireView().findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Always reads from the HOME tab's fragment, whichever tab is showing.
     */
    private fun HomeActivity.text(id: Int) =
        supportFragmentManager.findFragmentByTag(HomeActivity.Tab.HOME.name)!!.requireView()
            .findViewById<TextView>(id).text.toString()

    /** The running core's choice in the proxy selector. */
    private fun engineSelection(): String? = ReflectionHelpers.getStaticField<Any?>(BoxService::class.java, "running")
        ?.let { ReflectionHelpers.getField<Map<String, String>>(it, "selected")["proxy"] }

    @Test
    fun proxyOnlyConnectShowsTheConnectionAndItsExitAndDisconnectClearsIt() {
        given(true, node("a"), node("b"))
        val home = startHome()

        home.tap(HomeActivity.Tab.HOME, R.id.fab_connect)
        // Being connected is not enough here: the wait lasts until the exit is found and at least
        // one speed sample exists.
        settleUntil { home.exit.state is ExitLocator.State.Found && home.speedHistory.isNotEmpty() }
        assertEquals(app.getString(R.string.notification_connected), home.text(R.id.status_text))
        // The connected time starts at 00:00:00. Any reading from 00:00:01 to 00:00:09 shows the
        // clock runs, since settleUntil moves the looper's time.
        settleUntil { home.text(R.id.status_extra).matches(Regex("00:00:0[1-9]")) }
        // These exit fields come from the answer of the local lookup server set in
        // lookUpTheExitHere.
        assertEquals("NL", home.text(R.id.exit_code))
        assertTrue(home.text(R.id.exit_place).endsWith("Amsterdam"))
        assertEquals("127.0.0.1", home.text(R.id.exit_detail))

        // The core refuses what reaches the SOCKS port, and counts it: Home's totals and sparkline move.
        java.net.Socket("127.0.0.1", PreferenceUtils.socksPort.toInt()).use {
            // A SOCKS5 greeting of version 5, one method, method 0 (no authentication): 3 bytes
            // up.
            it.getOutputStream().write(byteArrayOf(5, 1, 0))
            // 5 and 0xFF are SOCKS5's "no acceptable method", then -1 marks the closed stream: 2
            // bytes down.
            assertEquals(listOf(5, 0xFF, -1), List(3) { _ -> it.getInputStream().read() })
        }
        // The totals count exactly those bytes, 3 up and 2 down.
        settleUntil { home.uplinkTotal == 3L && home.downlinkTotal == 2L && home.speedHistory.any { it > 0 } }
        assertTrue(home.text(R.id.traffic_up) != "↑ 0 B")

        // A screen opened later asks the service, which answers that it runs.
        val later = startHome()
        settleUntil { later.isRunning }

        // The second tap disconnects. tap already settles, so the checks below need no wait.
        home.tap(HomeActivity.Tab.HOME, R.id.fab_connect)
        assertFalse(home.isRunning)
        assertEquals(app.getString(R.string.home_disconnected), home.text(R.id.status_text))
        assertTrue(home.speedHistory.isEmpty() && home.tunnelDelays.isEmpty())
        assertEquals(ExitLocator.State.Idle, home.exit.state)
        // The service stopped itself and settle destroyed it, so none are left.
        assertTrue(services.isEmpty())
    }

    @Test
    fun theNodesTabTestsThroughTheTunnelWhileConnected() {
        val up = node("up")
        // A closed port, so testing this node through the tunnel fails.
        val down = node("down", open = false)
        given(true, up, down)
        val home = startHome()
        home.tap(HomeActivity.Tab.HOME, R.id.fab_connect)
        settleUntil { home.isRunning }

        // Switches to the Nodes tab first, so its fragment and test button exist.
        home.findViewById<View>(R.id.nav_nodes).performClick()
        home.tap(HomeActivity.Tab.NODES, R.id.fab_test)
        // A positive result is a measured delay, and -1 marks the failed test.
        settleUntil { up.testResult > 0 && down.testResult == -1 }
        // Only a node that answered gets a tunnel delay.
        assertEquals(setOf("up"), home.tunnelDelays.keys)
    }

    @Test
    fun pickingANodeSwitchesInTheRunningGroupAndRestartsForAnotherGroup() {
        // A second group, s1, so node c can live outside the running group.
        AngConfigManager.configs.subItem.add(SubItemBean(id = "s1", remarks = "s1"))
        given(true, node("a"), node("b"), node("c", group = "s1"), selected = "a")
        val home = startHome()
        home.tap(HomeActivity.Tab.HOME, R.id.fab_connect)
        settleUntil { home.isRunning }
        // The core's proxy selector names each node "node-" followed by its guid.
        assertEquals("node-a", engineSelection())

        NodeActions.select(app, "", "b")
        settleUntil { engineSelection() == "node-b" }
        // A pick within the running group changes the selector without a restart, so there is
        // still one START_SUCCESS.
        assertEquals(1, states().count { it.first == AppConfig.MSG_STATE_START_SUCCESS })

        NodeActions.select(app, "s1", "c")
        settleUntil { engineSelection() == "node-c" }
        // A pick in another group restarts the core, which adds a second START_SUCCESS.
        assertEquals(2, states().count { it.first == AppConfig.MSG_STATE_START_SUCCESS })
    }

    @Test
    fun vpnModeOpensTheTunWithTheConfigsAddressesAndRoutes() {
        given(false, node("a"), selected = "a")
        ShadowVpnService.setPrepareResult(null) // the user's consent is held

        // Returns true once the start was asked for. settle then runs the service.
        assertTrue(Utils.startVService(app))
        settle()

        assertEquals(listOf(AppConfig.MSG_STATE_START_SUCCESS to ""), states())
        assertTrue(CoreServiceManager.isRunning())
        // The builder whose establish ran last, as TunDevice records it.
        val builder = TunDevice.last!!
        // The builder's private fields hold what the app configured. mConfig carries the DNS
        // servers as text.
        val config = ReflectionHelpers.getField<Any>(builder, "mConfig")
        assertEquals(listOf("172.19.0.1/30"),
            ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses").map { it.toString() })
        assertEquals(listOf("0.0.0.0/0"),
            ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() })
        assertEquals(listOf("172.19.0.2"), ReflectionHelpers.getField<List<String>>(config, "dnsServers"))

        Utils.stopVService(app)
        settle()
        assertEquals(AppConfig.MSG_STATE_STOP_SUCCESS, states().last().first)
        assertFalse(CoreServiceManager.isRunning())
        assertTrue(services.isEmpty())
    }

    @Test
    fun aStartWhoseNodesAreAllDroppedReportsTheFailureAndAPartialOneTheCount() {
        // A server with no node, so the core has nothing usable to start with.
        given(true, ServerBean(guid = "x", remarks = "x"), selected = "x")

        Utils.startVService(app)
        settle()

        // A failed start sends exactly one broadcast, and no service is left running.
        val (key, content) = states().single()
        assertEquals(AppConfig.MSG_STATE_START_FAILURE, key)
        assertTrue(content, content.contains("node has no outbound"))
        assertFalse(CoreServiceManager.isRunning())
        assertTrue(services.isEmpty())

        // With one usable node left in the group it starts, and says how many were left out.
        AngConfigManager.configs.servers.add(node("a"))
        // Reselects "auto" in the default group, which now also holds node a.
        AngConfigManager.select("", "auto")
        Utils.startVService(app)
        settle()
        // The success content names how many nodes were dropped: one, the node-less x.
        assertEquals(AppConfig.MSG_STATE_START_SUCCESS to app.getString(R.string.toast_nodes_dropped, 1), states().last())
    }

    @Test
    fun theWidgetAndTheSwitchShortcutToggleTheConnection() {
        given(true, node("a"), selected = "a")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_switch)
        // The widget shows its state only through its background resource: the theme drawable when
        // connected, the grey one when not.
        fun widgetColour() = shadowOf(widgets.getViewFor(id).background).createdFromResId

        widgets.getViewFor(id).performClick()
        settle()
        assertTrue(CoreServiceManager.isRunning())
        assertEquals(R.drawable.ic_rounded_corner_theme, widgetColour())

        // Each setup of the switch shortcut toggles the connection, here from on to off.
        Robolectric.buildActivity(ScSwitchActivity::class.java).setup()
        settle()
        assertFalse(CoreServiceManager.isRunning())
        assertEquals(R.drawable.ic_rounded_corner_grey, widgetColour())

        Robolectric.buildActivity(ScSwitchActivity::class.java).setup()
        settle()
        assertTrue(CoreServiceManager.isRunning())
    }

    @Test
    fun theScannerShortcutImportsWhatTheScannerReadsAndOpensHome() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val shortcut = Robolectric.buildActivity(ScScannerActivity::class.java).setup().get()
        // The shortcut asks for the scanner for a result, and the test plays that scanner.
        val scan = shadowOf(shortcut).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component?.className)

        // Answers as the scanner would, with the read text under SCAN_RESULT.
        shadowOf(shortcut).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "socks://127.0.0.1:1080#scanned"))
        // The shortcut finishes only after importing, so the wait is on that.
        settleUntil { shortcut.isFinishing }
        assertEquals(listOf("scanned"), AngConfigManager.configs.servers.map { it.remarks })
        // After importing, it opens Home.
        assertEquals(HomeActivity::class.java.name, shadowOf(shortcut).nextStartedActivity.component?.className)
    }
}

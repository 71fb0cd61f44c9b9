/*
 * Connecting and disconnecting as the app does it, with Robolectric as Android: services the app
 * starts get their start command, a service that stops itself is destroyed, and the main looper
 * runs. The nodes point at 127.0.0.1; the exit lookup goes to the local ExitLocationServer. The VPN
 * device is TunDevice below: establish hands out one end of a pipe.
 */
package earth.oneclick.service

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.dto.AngConfig.ServerBean
import earth.oneclick.receiver.WidgetProvider
import earth.oneclick.ui.ScSwitchActivity
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.Utils
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * Android's VPN device: establish keeps the builder it was called on and returns a pipe's end. The
 * builder's text forms parse with Android's own InetAddress.parseNumericAddress, which the JVM
 * lacks: they go to the InetAddress forms.
 */
@Implements(VpnService.Builder::class)
class TunDevice {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = builder
        return ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        var last: VpnService.Builder? = null
    }
}

/** Descriptors' numbers: the JVM keeps them private, so each stands in with its own number. */
@Implements(ParcelFileDescriptor::class)
class NumberedFd : ShadowParcelFileDescriptor() {
    @Implementation
    override fun getFd(): Int = System.identityHashCode(this)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunDevice::class, NumberedFd::class])
class ConnectionTest {

    private val app get() = AngApplication.CONTEXT
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val listening = ArrayList<ServerSocket>()

    @After
    fun tearDown() {
        services.values.forEach { it.destroy() }
        listening.forEach { it.close() }
    }

    /** A node whose server answers on 127.0.0.1 (or refuses when [open] is false). */
    private fun node(guid: String, group: String = "", open: Boolean = true): ServerBean {
        val port = ServerSocket(0).also { listening.add(it) }.localPort
        if (!open) listening.removeAt(listening.size - 1).close()
        return ServerBean(guid = guid, subid = group, remarks = guid,
            node = Core.parseLink("socks://127.0.0.1:$port#$guid"))
    }

    private fun given(proxyOnly: Boolean, vararg servers: ServerBean, selected: String = "auto") {
        AngConfigManager.configs.servers.addAll(servers)
        AngConfigManager.select(servers.first().subid, selected)
        PreferenceUtils.isProxyOnly = proxyOnly
        PreferenceUtils.socksPort = ServerSocket(0).use { it.localPort }.toString()
    }

    /** Plays Android until nothing more happens: started services run, self-stopped ones end. */
    private fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedService
            if (started != null) {
                val name = started.component!!.className
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<out Service>, started).create()
                }.startCommand(0, 1)
                continue
            }
            val stopped = services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf } ?: break
            services.remove(stopped.key)!!.destroy()
        }
    }

    /** The keys of the service's broadcasts to the app so far, with their content. */
    private fun states(): List<Pair<Int, String>> = shadowOf(app).broadcastIntents
        .filter { it.action == AppConfig.BROADCAST_ACTION_ACTIVITY }
        .map { it.getIntExtra("key", 0) to (it.getStringExtra("content") ?: "") }

    @Test
    fun vpnModeOpensTheTunWithTheConfigsAddressesAndRoutes() {
        given(false, node("a"), selected = "a")
        ShadowVpnService.setPrepareResult(null) // the user's consent is held

        assertTrue(Utils.startVService(app))
        settle()

        assertEquals(listOf(AppConfig.MSG_STATE_START_SUCCESS to ""), states())
        assertTrue(CoreServiceManager.isRunning())
        val builder = TunDevice.last!!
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
    fun aStartWhoseNodesAreAllDroppedReportsTheFailure() {
        given(true, ServerBean(guid = "x", remarks = "x"), selected = "x")

        Utils.startVService(app)
        settle()

        val (key, content) = states().single()
        assertEquals(AppConfig.MSG_STATE_START_FAILURE, key)
        assertTrue(content, content.contains("node has no outbound"))
        assertFalse(CoreServiceManager.isRunning())
        assertTrue(services.isEmpty())
    }

    @Test
    fun theWidgetAndTheSwitchShortcutToggleTheConnection() {
        given(true, node("a"), selected = "a")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_switch)
        fun widgetColour() = shadowOf(widgets.getViewFor(id).background).createdFromResId

        widgets.getViewFor(id).performClick()
        settle()
        assertTrue(CoreServiceManager.isRunning())
        assertEquals(R.drawable.ic_rounded_corner_theme, widgetColour())

        Robolectric.buildActivity(ScSwitchActivity::class.java).setup()
        settle()
        assertFalse(CoreServiceManager.isRunning())
        assertEquals(R.drawable.ic_rounded_corner_grey, widgetColour())

        Robolectric.buildActivity(ScSwitchActivity::class.java).setup()
        settle()
        assertTrue(CoreServiceManager.isRunning())
    }
}

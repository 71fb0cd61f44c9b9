/*
 * Runs the Android VPN service that builds the tun interface the libbox core asks for. System
 * lifecycle callbacks are forwarded to a CoreServiceManager, which also holds the active tun
 * descriptor. When the core calls openTun, the tun options become a VpnService.Builder setup:
 * addresses, DNS servers, routes (with exclusions only on Android 13 and later) and per-app allow
 * and deny lists. The established descriptor replaces the previous one in the manager, and its raw
 * fd is returned to the core. Sockets the core opens for itself are kept out of the tunnel through
 * protect.
 */
package earth.oneclick.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.util.Log
import earth.oneclick.R
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress

/**
 * Android 系统的 VPN 服务
 */
class CoreVpnService : VpnService(), PlatformInterfaceWrapper {

    /**
     * Holds the fileDescriptor that openTun swaps, so only one tun descriptor stays referenced at
     * a time.
     */
    private val manager = CoreServiceManager(this, this)

    companion object {
        private const val TAG = "CoreVpnService"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return manager.onStartCommand()
    }

    override fun onDestroy() {
        manager.onDestroy()
        super.onDestroy()
    }

    override fun onRevoke() {
        manager.onRevoke()
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect makes this socket's traffic bypass the VPN, so the core's own outbound
        // connections do not loop back into the tun.
        protect(fd)
    }

    @Suppress("NewApi")
    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null Intent while user consent is missing or revoked, so building
        // would fail; this stops early with a clear message.
        if (prepare(this) != null) {
            error("android: missing vpn permission")
        }

        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(options.getMTU())
            .setMetered(false)

        val inet4Address = options.getInet4Address()
        while (inet4Address.hasNext()) {
            val address = inet4Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        val inet6Address = options.getInet6Address()
        while (inet6Address.hasNext()) {
            val address = inet6Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        val dnsMode = options.getDNSMode().value

        // DNS servers are only added when the mode is not "disabled" and either auto-route is on
        // or a mode is set. Without auto-route, each DNS address also gets a host route so queries
        // still enter the tun: a literal containing ':' gets /128, any other gets /32.
        if (dnsMode != "disabled") {
            if (options.getAutoRoute() || dnsMode.isNotEmpty()) {
                val dnsServer = options.getDNSServerAddress()
                while (dnsServer.hasNext()) {
                    val address = dnsServer.next()
                    builder.addDnsServer(address)
                    if (!options.getAutoRoute()) {
                        builder.addRoute(address, if (address.contains(':')) 128 else 32)
                    }
                }
            }
        }


        if (options.getAutoRoute()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // IPv4
                val iter4 = options.getInet4RouteAddress()
                if (iter4.hasNext()) {
                    while (iter4.hasNext()) builder.addRoute(iter4.next().toIpPrefix())
                } else if (options.getInet4Address().hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }
                // IPv6
                val iter6 = options.getInet6RouteAddress()
                if (iter6.hasNext()) {
                    while (iter6.hasNext()) builder.addRoute(iter6.next().toIpPrefix())
                } else if (options.getInet6Address().hasNext()) {
                    builder.addRoute("::", 0)
                }
                // 排除规则
                val ex4 = options.getInet4RouteExcludeAddress()
                // excludeRoute exists only from API 33, which is why exclusions are applied only
                // in this branch.
                while (ex4.hasNext()) builder.excludeRoute(ex4.next().toIpPrefix())
                val ex6 = options.getInet6RouteExcludeAddress()
                while (ex6.hasNext()) builder.excludeRoute(ex6.next().toIpPrefix())
            } else {
                // 旧版本的平台不支持排除路由，忽略了
                val inet4RouteRange = options.getInet4RouteRange()
                // Below API 33 the precomputed route ranges are added as given, and exclude lists
                // are not applied.
                while (inet4RouteRange.hasNext()) {
                    val route = inet4RouteRange.next()
                    builder.addRoute(route.address(), route.prefix())
                }
                val inet6RouteRange = options.getInet6RouteRange()
                while (inet6RouteRange.hasNext()) {
                    val route = inet6RouteRange.next()
                    builder.addRoute(route.address(), route.prefix())
                }
            }
            // App lists apply only with auto-route. A package that is not installed throws
            // NameNotFoundException; it is logged and skipped, so one missing app does not stop
            // the tun from opening.
            val includePackage = options.getIncludePackage()
            while (includePackage.hasNext()) {
                val packageName = includePackage.next()
                try {
                    builder.addAllowedApplication(packageName)
                } catch (_: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "名单里的应用没有安装：$packageName")
                }
            }
            val excludePackage = options.getExcludePackage()
            while (excludePackage.hasNext()) {
                val packageName = excludePackage.next()
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (_: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "名单里的应用没有安装：$packageName")
                }
            }
        }

        // 建立新连接
        val newConn = builder.establish()
            ?: error("android: the application is not prepared or is revoked")

        // 先换上新连接，再关闭旧连接，关闭失败不影响结果
        val oldConn = manager.fileDescriptor
        // The new descriptor is stored before the old one is closed, so the manager never
        // references a closed descriptor. A failure while closing the old one is ignored.
        manager.fileDescriptor = newConn
        runCatching { oldConn?.close() }

        // Only the integer fd goes to the core; the descriptor object stays owned by the manager.
        return newConn.fd
    }

    // ---------------------------
    // RoutePrefix -> IpPrefix
    // ---------------------------
    @Suppress("NewApi")
    private fun RoutePrefix.toIpPrefix(): IpPrefix =
        IpPrefix(InetAddress.getByName(address()), prefix())
}

/*
 * The platform interface the core calls back into, with default bodies so that each service
 * overrides only what it provides: the VPN service builds the tun and protects sockets, the
 * proxy-only service opens no tun. Both report the default network through DefaultNetworkMonitor.
 */
package earth.oneclick.service

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions

interface PlatformInterfaceWrapper : PlatformInterface {

    /** Only the VPN service can build a tun; a config asking for one elsewhere fails to start. */
    override fun openTun(options: TunOptions): Int {
        error("invalid argument: no tun in proxy-only mode")
    }

    override fun autoDetectInterfaceControl(fd: Int) {
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.start()
        DefaultNetworkMonitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(null)
        DefaultNetworkMonitor.stop()
    }
}

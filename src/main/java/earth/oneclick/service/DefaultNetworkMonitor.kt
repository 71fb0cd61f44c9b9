/*
 * Tracks the system's default internet network and reports its interface name and index to a
 * libbox listener. start seeds defaultNetwork from the active network and registers a
 * best-matching callback on a background handler thread. The callbacks update defaultNetwork and
 * push changes through checkDefaultInterfaceUpdate. setListener can be called at any time and
 * pushes the current state immediately. stop unregisters the callback and clears the network.
 */
package earth.oneclick.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import earth.oneclick.AngApplication
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

// 单例对象，用来监控系统默认网络的变化
object DefaultNetworkMonitor {
    private const val TAG = "DefaultNetworkMonitor"

    @Volatile
    var defaultNetwork: Network? = null
        private set
    private var listener: InterfaceUpdateListener? = null
    /**
     * Guarded by the synchronized start and stop, so repeated calls register or unregister only
     * once.
     */
    private var registered = false

    // 网络请求，只关心可上网且不受限制的网络
    private val request: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .build()

    // 创建一个后台线程，用来处理系统回调的，防止堵塞 UI 线程
    private val callbackHandler: Handler by lazy {
        // Created and started on first use and reused across stop and start; stop does not quit
        // this thread.
        HandlerThread("network-callback").apply { start() }.let { Handler(it.looper) }
    }

    // 监听系统网络变化的回调
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // 网络可上网：记录并更新网卡
        override fun onAvailable(network: Network) {
            defaultNetwork = network
            checkDefaultInterfaceUpdate(network)
        }

        // 网络能力变化：只有“当前默认网络”变化时才更新
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Capability changes on any network other than the tracked one are ignored.
            if (network == defaultNetwork) checkDefaultInterfaceUpdate(network)
        }

        // 默认网络丢失：清空并通知无网卡
        override fun onLost(network: Network) {
            // Losing a network that is not the tracked default changes nothing.
            if (network == defaultNetwork) {
                defaultNetwork = null
                checkDefaultInterfaceUpdate(null)
            }
        }
    }

    // 系统的连接管理器
    private val connectivity: ConnectivityManager
        get() = AngApplication.CONTEXT.getSystemService(ConnectivityManager::class.java)

    // 启动监听，重复无效
    @Synchronized
    fun start() {
        if (registered) return
        defaultNetwork = connectivity.activeNetwork
        // The callback follows the single network that best matches the request, and runs on
        // callbackHandler.
        connectivity.registerBestMatchingNetworkCallback(request, callback, callbackHandler)
        registered = true
    }

    // 停止监听，重复无效
    @Synchronized
    fun stop() {
        if (!registered) return
        // runCatching keeps stop from throwing if unregistering fails.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        registered = false
        defaultNetwork = null
    }

    // 供核心通过 libbox 下发回调，绑定后立即推送一次当前默认接口
    fun setListener(listener: InterfaceUpdateListener?) {
        this.listener = listener
        checkDefaultInterfaceUpdate(defaultNetwork)
    }

    // 将“当前默认网络”映射为系统接口名（如 wlan0），用名称->索引获取 index，最多重试 10 次（间隔 100ms）
    private fun checkDefaultInterfaceUpdate(newNetwork: Network?) {
        val listener = listener ?: return
        if (newNetwork == null) {
            // No network is reported as an empty name with index -1.
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        // Link properties or the interface may not be ready yet, so this polls up to 10 times, 100
        // ms apart. That blocks the calling thread for up to about one second. If every try fails,
        // only a warning is logged and the listener keeps its previous value.
        repeat(10) {
            val iface = connectivity.getLinkProperties(newNetwork)?.interfaceName
            val index = iface?.let { runCatching { NetworkInterface.getByName(it)?.index }.getOrNull() }
            if (iface != null && index != null) {
                listener.updateDefaultInterface(iface, index, false, false)
                return
            }
            Thread.sleep(100)
        }
        Log.w(TAG, "读不到默认网络的网卡信息")
    }
}

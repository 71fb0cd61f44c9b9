/*
 * Keeps one long-lived libbox command connection and turns its pushes into Listener calls: status
 * pushes become onTraffic, and group pushes become a delay map plus the auto group's current pick.
 * connect and disconnect only queue work on a single worker thread, and only that thread reads or
 * writes the client field, so callers on any thread run strictly in order. The companion functions
 * are separate one-shot actions that open their own standalone client and never touch this
 * connection.
 */
package earth.oneclick.core

import android.util.Log

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.OutboundGroupItem
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 订阅内核推送的客户端（libbox Command 协议），用一条长连接接收：
 *  1. [writeStatus]：上/下行速率与累计流量，转给 [Listener.onTraffic]；
 *  2. [writeGroups]：拆出两件事——（a）tag=="auto" 组当前选中的节点，去掉 `node-` 前缀得到 guid；
 *     （b）proxy 组里各节点的延迟 Map。
 *
 * 订阅哪些推送由构造参数 [watchTraffic]/[watchDelays] 控制。只认 `node-` 前缀的节点，其他出站被忽略。
 */
class CoreClient(
    private val listener: Listener,
    private val watchTraffic: Boolean = false,
    private val watchDelays: Boolean = false,
) : CommandClientHandler {

    /**
     * Every method has an empty default body, so an implementer overrides only the pushes it
     * subscribed to; the calls come straight from the handler callbacks below.
     */
    interface Listener {
        /** 每秒一次的上/下行速率与累计流量。 */
        fun onTraffic(uplink: Long, downlink: Long, uplinkTotal: Long, downlinkTotal: Long) {}

        /** 节点延迟表（key=节点 guid）。没测过的节点不出现。 */
        fun onDelays(delays: Map<String, Delay>) {}

        /** auto 组当前选中的节点 guid。 */
        fun onAutoSelected(guid: String) {}
    }

    /**
     * milliseconds is always positive, because writeGroups stores only items whose urlTestDelay is
     * greater than zero; time is the item's urlTestTime, passed through unchanged.
     */
    data class Delay(val milliseconds: Int, val time: Long)

    // connect/disconnect 都放在这条单线程上：不阻塞调用方，且保证先关旧连接再起新连接。
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Null before the first successful connect, after disconnect, and after a failed connect.
     */
    private var client: CommandClient? = null

    /** 连接并按 watchTraffic/watchDelays 订阅；已连着先关再连。 */
    fun connect() {
        worker.execute {
            closeClient()
            val options = CommandClientOptions().apply {
                if (watchTraffic) addCommand(1) // 状态推送（速率）
                if (watchDelays) addCommand(2) // 分组推送（延迟）
                // 1e9 ns = 1 s。
                statusInterval = 1_000_000_000L
            }
            // Passing this as the handler routes every push into writeStatus and writeGroups
            // below.
            val c = CommandClient(this, options)
            try {
                c.connect()
                // Assigned only after connect returns, so a failed attempt leaves client null and
                // the next closeClient has nothing to disconnect.
                client = c
            } catch (e: Exception) {
                Log.d(TAG, "连接内核失败：${e.message}")
            }
        }
    }

    /** 断开连接。 */
    fun disconnect() {
        worker.execute { closeClient() }
    }

    private fun closeClient() {
        // runCatching lets a failing disconnect still clear the field, so a following connect can
        // always start fresh.
        client?.let { runCatching { it.disconnect() } }
        client = null
    }

    // —— CommandClientHandler ——

    override fun writeStatus(message: StatusMessage?) {
        val m = message ?: return
        listener.onTraffic(m.uplink, m.downlink, m.uplinkTotal, m.downlinkTotal)
    }

    // 只认 "node-" 前缀的节点。
    override fun writeGroups(message: OutboundGroupIterator?) {
        val groups = message ?: return
        // Each push builds a fresh map, so onDelays receives a full snapshot rather than a change.
        // For example, items node-a at 120 ms and node-b at 0 yield only a=Delay(120, time).
        val delays = HashMap<String, Delay>()
        var autoGuid: String? = null
        while (groups.hasNext()) {
            val group: OutboundGroup = groups.next()
            // If the auto group's selected is null, autoGuid becomes an empty string, not null,
            // and onAutoSelected still fires with it. A selection of node-abc yields abc.
            if (group.tag == CoreJson.TAG_AUTO) {
                // auto 组的选中项（node-<guid>），去掉前缀得到 guid。
                autoGuid = (group.selected ?: "").removePrefix(CoreJson.NODE_TAG_PREFIX)
            }
            if (group.tag == CoreJson.TAG_PROXY) {
                val items = group.items
                while (items.hasNext()) {
                    val item: OutboundGroupItem = items.next()
                    // Items without the node- prefix, such as other outbounds listed in the proxy
                    // group, are skipped.
                    if (item.tag.startsWith(CoreJson.NODE_TAG_PREFIX)) {
                        val delay = item.urlTestDelay
                        if (delay > 0) delays[item.tag.removePrefix(CoreJson.NODE_TAG_PREFIX)] =
                            Delay(delay, item.urlTestTime)
                    }
                }
            }
        }
        // onDelays fires on every group push, even with an empty map, but onAutoSelected fires
        // only when an auto group was present.
        listener.onDelays(delays)
        if (autoGuid != null) listener.onAutoSelected(autoGuid)
    }

    /**
     * The remaining callbacks are left empty, so logs, clash modes, connection events and
     * connection state are ignored.
     */
    override fun clearLogs() {}

    override fun setDefaultLogLevel(level: Int) {}
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    override fun updateClashMode(newMode: String?) {}
    override fun writeConnectionEvents(events: ConnectionEvents?) {}
    override fun writeLogs(messageList: LogIterator?) {}
    override fun writeOutbounds(message: OutboundGroupItemIterator?) {}
    override fun connected() {}
    override fun disconnected(message: String?) {}

    companion object {
        private const val TAG = "CoreClient"

        /**
         * 切换 proxy 选择器的选中项："auto" 对应 urltest 组自己的 tag，其余按 `node-<guid>`。
         * 每次新开 standalone client。
         */
        fun selectOutbound(selected: String) {
            // The value auto passes through as the urltest group's own tag, and any other value x
            // becomes node-x.
            val outbound = if (selected == CoreJson.TAG_AUTO) CoreJson.TAG_AUTO
            else CoreJson.nodeTag(selected)
            // Runs on the caller's thread and does not use the worker or the client field, so any
            // exception goes straight to the caller.
            Libbox.newStandaloneCommandClient().selectOutbound(CoreJson.TAG_PROXY, outbound)
        }

        /**
         * 让 urltest 组「自动选择」立即重测，用独立的 standalone client。
         */
        fun urlTest() {
            // Like selectOutbound, this is a one-off call on the caller's thread, independent of
            // any open connection.
            Libbox.newStandaloneCommandClient().urlTest(CoreJson.TAG_AUTO)
        }
    }
}

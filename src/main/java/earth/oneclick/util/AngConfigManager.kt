/*
 * Keeps one in-memory list of nodes and subscriptions, stored as JSON in the app's files
 * directory; each change re-checks the selection and then writes the file back. inject must run
 * first, because it sets app and loads the file; reloadIfChanged compares a modified-time:length
 * stamp to pick up writes made elsewhere. Imports and legacy migration parse on an IO coroutine
 * and apply their results on the main-dispatcher scope. Subscription updates fetch each URL with
 * up to three user agents, compare a content hash, and replace only that subscription's nodes in
 * place.
 */
package earth.oneclick.util

import android.graphics.Bitmap
import android.util.Log

import com.google.gson.JsonObject

import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.core.CoreJson
import earth.oneclick.core.ParsedSubscription
import earth.oneclick.dto.AngConfig
import earth.oneclick.dto.AngConfig.ServerBean
import earth.oneclick.dto.AngConfig.SkippedNode
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.dto.AngConfig.SubUsage
import earth.oneclick.dto.EConfigType

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 订阅与节点列表的管理中心。
 */
object AngConfigManager {
    private const val TAG = "AngConfigManager"

    private const val STORE_FILE = "servers.json"

    /**
     * Set by inject; anything that reaches app (the store file, strings, preferences) throws if
     * called before that.
     */
    internal lateinit var app: AngApplication
    var isRunning: Boolean = false

    /**
     * Only reload replaces this object; every other method changes it in place.
     */
    private var angConfig: AngConfig = AngConfig()

    /**
     * 磁盘上列表文件的指纹（修改时间:长度），用来判断是否需要重新读取。
     */
    private var fileStamp: String = ""

    /**
     * The Main dispatcher makes coroutine bodies resume on the main thread, and SupervisorJob
     * stops one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Returns the live object, so a caller sees later in-place edits until the next reload swaps
     * it.
     */
    val configs: AngConfig get() = angConfig

    /**
     * Loads the stored list right away, so configs is filled before any other call.
     */
    fun inject(app: AngApplication) {
        this.app = app
        reload()
    }

    private fun storeFile(): File = File(app.filesDir, STORE_FILE)

    /**
     * An absent file gives an empty stamp; a present one gives something like "12345:2048", and
     * any change to either part counts as a change.
     */
    private fun stampOf(file: File): String =
        if (file.exists()) "${file.lastModified()}:${file.length()}" else ""

    @Synchronized
    fun reload() {
        val file = storeFile()
        // A missing file, a parse error or JSON that parses to null all give an empty AngConfig.
        val bean = try {
            if (file.exists()) {
                CoreJson.gson.fromJson(file.readText(), AngConfig::class.java) ?: AngConfig()
            } else AngConfig()
        } catch (e: Exception) {
            // 读不出来就当作空列表
            Log.e(TAG, "读取节点列表失败", e)
            AngConfig()
        }
        angConfig = bean
        // The stamp is recorded even after a failed read, so reloadIfChanged won't retry the same
        // bad file until it changes on disk.
        fileStamp = stampOf(file)
    }

    /**
     * 文件被别处改过就重新读取。
     */
    @Synchronized
    fun reloadIfChanged() {
        // A reload throws away in-memory edits that were never stored.
        if (stampOf(storeFile()) != fileStamp) reload()
    }

    /**
     * 写回磁盘：先写临时文件，再改名替换原文件。
     */
    @Synchronized
    fun storeConfigFile() {
        try {
            val file = storeFile()
            // Writing to a sibling temp file first leaves the old list whole if the write fails;
            // renameTo then swaps it in within the same directory.
            val tmp = File(file.parentFile, "$STORE_FILE.tmp")
            tmp.writeText(CoreJson.gson.toJson(angConfig))
            // A false renameTo becomes an exception that the catch below only logs, so callers get
            // no signal and the stamp keeps its old value.
            if (!tmp.renameTo(file)) error("无法替换 $STORE_FILE")
            // Recording our own write's stamp keeps reloadIfChanged from reading back what was
            // just saved.
            fileStamp = stampOf(file)
        } catch (e: Exception) {
            Log.e(TAG, "保存节点列表失败", e)
        }
    }

    /**
     * An empty id returns null without searching, so manual nodes (subid "") never match a
     * subscription.
     */
    fun findSub(subid: String): SubItemBean? =
        if (subid.isEmpty()) null else angConfig.subItem.firstOrNull { it.id == subid }

    /**
     * 节点所属的订阅还在就归到该订阅组，否则归到手动组（空串）。
     */
    fun groupOf(server: ServerBean): String =
        if (findSub(server.subid) != null) server.subid else ""

    /**
     * Membership goes through groupOf, so nodes of a deleted subscription show up in the manual
     * group "".
     */
    fun serversInGroup(groupId: String): List<ServerBean> =
        angConfig.servers.filter { groupOf(it) == groupId }

    fun currentGroupServers(): List<ServerBean> =
        serversInGroup(angConfig.selectedGroup)

    val subCount: Int get() = angConfig.subItem.size

    fun findServer(guid: String): ServerBean? =
        if (guid.isEmpty()) null else angConfig.servers.firstOrNull { it.guid == guid }

    /**
     * selected 为 "auto" 表示在当前组里自动选择。
     */
    val isAutoSelected: Boolean get() = angConfig.selected == "auto"

    /** 自动选择不对应任何节点，返回 null；可先用 [isAutoSelected] 判断。 */
    fun selectedServer(): ServerBean? =
        if (isAutoSelected) null else findServer(angConfig.selected)

    /**
     * 当前是否有有效的选择。"自动选择"只在组里有节点的时候才算。
     */
    fun hasSelection(): Boolean = when {
        angConfig.selected.isEmpty() -> false
        // Auto counts only while the selected group has nodes; an emptied group makes this false
        // and lets fixSelection choose again.
        isAutoSelected -> currentGroupServers().isNotEmpty()
        else -> selectedServer() != null
    }

    /**
     * Doesn't check that id belongs to groupId; the pair is stored as given and written at once.
     */
    fun select(groupId: String, id: String) {
        angConfig.selectedGroup = groupId
        angConfig.selected = id
        storeConfigFile()
    }

    fun selectServer(guid: String): Boolean {
        val server = findServer(guid) ?: return false
        // The group comes from the node itself, so selecting by guid also switches the current
        // group.
        select(groupOf(server), guid)
        return true
    }

    /**
     * 主页上显示的当前选择名字。
     */
    fun currConfigName(): String = when {
        !hasSelection() -> ""
        isAutoSelected -> app.getString(R.string.server_auto_select)
        else -> selectedServer()?.remarks ?: ""
    }

    /**
     * The manual group "" gives "" because findSub returns null for empty ids.
     */
    fun currConfigSubName(): String = findSub(angConfig.selectedGroup)?.remarks ?: ""

    /**
     * 选择指向的节点不存在时，改选到第一个可用的组。
     */
    internal fun fixSelection() {
        // A valid selection is left alone, so calling this after every change is harmless.
        if (hasSelection()) return

        val fallbackGroup = when {
            // Prefers staying in the current group; otherwise it takes the group of the first node
            // in list order.
            serversInGroup(angConfig.selectedGroup).isNotEmpty() -> angConfig.selectedGroup
            else -> angConfig.servers.firstOrNull()?.let { groupOf(it) }
        }
        // With no nodes at all both fields are cleared, so hasSelection reads false.
        if (fallbackGroup == null) {
            angConfig.selectedGroup = ""
            angConfig.selected = ""
            return
        }
        // Example: a group holding only A selects A's guid; a group holding A and B selects
        // "auto".
        val inGroup = serversInGroup(fallbackGroup)
        angConfig.selectedGroup = fallbackGroup
        // 组里只有一个节点就直接选它；多个的话默认"自动选择"。
        angConfig.selected = if (inGroup.size == 1) inGroup[0].guid else "auto"
    }

    // region 节点

    private fun newServer(node: JsonObject, subid: String, custom: Boolean) =
        ServerBean(
            guid = Utils.uuid,
            subid = subid,
            remarks = CoreJson.nodeName(node),
            node = node,
            custom = custom
        )

    /**
     * 把节点插到手动组（subid 为空）的末尾。
     */
    private fun addManualServers(nodes: List<JsonObject>, custom: Boolean = false) {
        // indexOfLast gives -1 when there are no manual nodes, so +1 puts them at the front. With
        // manual nodes at indexes 0 and 3 they go in at 4.
        val index = angConfig.servers.indexOfLast { it.subid.isEmpty() } + 1
        angConfig.servers.addAll(index, nodes.map { newServer(it, "", custom) })
        // fixSelection runs before the write so the stored file holds a repaired selection.
        fixSelection()
        storeConfigFile()
    }

    /**
     * An unknown or empty guid makes a new manual node with a fresh guid, not the one passed in.
     */
    fun saveServer(guid: String, remarks: String, node: JsonObject, custom: Boolean = false) {
        val server = findServer(guid)
        if (server == null) {
            val index = angConfig.servers.indexOfLast { it.subid.isEmpty() } + 1
            // The given remarks replace the name taken from the node.
            angConfig.servers.add(index, newServer(node, "", custom).apply { this.remarks = remarks })
        } else {
            // An existing node keeps its guid and subid, so an edited subscription node stays in
            // its group.
            server.remarks = remarks
            server.node = node
            server.custom = custom
            // 配置变了，之前测的延迟就不做数了
            server.testResult = 0
        }
        fixSelection()
        storeConfigFile()
    }

    fun renameServer(guid: String, remarks: String) {
        // An unknown guid changes nothing, but the file is still rewritten.
        findServer(guid)?.remarks = remarks
        storeConfigFile()
    }

    fun removeServers(guids: Collection<String>) {
        // Empty input returns before any selection check or write.
        if (guids.isEmpty()) return
        // Removing the selected node makes hasSelection false, which fixSelection then repairs.
        angConfig.servers.removeAll { it.guid in guids }
        fixSelection()
        storeConfigFile()
    }

    fun removeServer(guid: String) = removeServers(listOf(guid))

    /**
     * 分享内容：优先节点分享链接，没有的话自定义配置给出站的 JSON。
     */
    fun shareText(guid: String): String {
        val server = findServer(guid) ?: return ""
        // A non-empty share link wins, even for custom nodes.
        CoreJson.nodeLink(server.node).takeIf { it.isNotEmpty() }?.let { return it }
        // Only custom nodes fall back to outbound JSON; any other node without a link gives "",
        // which the callers below treat as nothing to share.
        if (server.custom) {
            CoreJson.nodeOutbound(server.node)?.let { return CoreJson.gson.toJson(it) }
        }
        return ""
    }

    fun share2Clipboard(guid: String): Boolean {
        val text = shareText(guid)
        if (text.isEmpty()) return false
        Utils.setClipboard(app.applicationContext, text)
        return true
    }

    fun share2QRCode(guid: String): Bitmap? =
        shareText(guid).takeIf { it.isNotEmpty() }?.let { Utils.createQRCode(it) }

    /**
     * 导入文本（粘贴、剪贴板、扫码）。
     * 解析放在 IO 协程里，结果再回到主线程上应用。
     */
    fun importText(content: String?, callback: (ImportResult) -> Unit) {
        // Null or blank input reports through callback right away, before any coroutine starts.
        val text = content?.trim().orEmpty()
        if (text.isEmpty()) {
            callback(ImportResult(0, null, app.getString(R.string.toast_none_data), null))
            return
        }
        // The callback runs on the main thread after applyImport has changed the list there.
        scope.launch {
            val imported = withContext(Dispatchers.IO) { parseImport(text) }
            callback(applyImport(imported))
        }
    }

    /**
     * Holds an error, a subscription URL or nodes; applyImport checks them in that order.
     */
    internal class PendingImport(
        val nodes: List<JsonObject> = emptyList(),
        val custom: Boolean = false,
        val skipped: List<SkippedNode> = emptyList(),
        val subscriptionUrl: String? = null,
        val error: String? = null
    )

    /**
     * 解析要导入的文本，不改动列表。
     */
    internal fun parseImport(text: String): PendingImport {
        try {
            // Only single-line text is tested as a URL; text with several lines always goes to the
            // parsers below.
            if ('\n' !in text && Core.looksLikeSubscriptionUrl(text)) {
                // 单行且像 URL 的文本优先认作订阅地址
                return PendingImport(subscriptionUrl = text)
            }
            // Text starting with { that parseLink rejects is not an error; it falls through to
            // parseSubscription.
            if (text.startsWith("{")) {
                // 以 { 开头的当作单个节点的 JSON
                runCatching { Core.parseLink(text) }.getOrNull()?.let {
                    return PendingImport(nodes = listOf(it), custom = true)
                }
            }
            // Entries parseSubscription can't use come back in skipped, while an exception from it
            // becomes the error result.
            val parsed = Core.parseSubscription(text)
            return PendingImport(
                nodes = parsed.nodes,
                skipped = parsed.skipped
            )
        } catch (e: Exception) {
            // Uses the exception message, or the generic failure string when there is none.
            return PendingImport(error = e.message ?: app.getString(R.string.toast_failure))
        }
    }

    /**
     * 在主线程上把 [parseImport] 的结果应用到列表。
     */
    internal fun applyImport(imported: PendingImport): ImportResult {
        if (imported.error != null) return ImportResult(0, null, imported.error, null)

        imported.subscriptionUrl?.let { url ->
            val existed = angConfig.subItem.firstOrNull { it.url == url }
            // A URL already subscribed returns that subscription's id and adds nothing.
            if (existed != null) return ImportResult(0, null, null, existed.id)

            // The remark is the URL's host; a malformed URL or an empty host uses the generic
            // subscriptions string.
            val remarks = runCatching {
                URL(url).host
            }.getOrNull().orEmpty().ifEmpty { app.getString(R.string.subscriptions) }
            val item = SubItemBean(id = Utils.uuid, remarks = remarks, url = url)
            // No item has this url (checked above), so addSubItem's duplicate check cannot reject
            // it and item.id names the stored subscription.
            addSubItem(item, -1)
            return ImportResult(0, null, null, item.id)
        }

        // Skipped entries are still reported when no node was added.
        if (imported.nodes.isNotEmpty()) addManualServers(imported.nodes, imported.custom)
        return ImportResult(imported.nodes.size, imported.skipped, null, null)
    }

    // endregion

    // region 2.x 数据迁移

    /**
     * 2.x 留下的数据还没迁移过时返回 true。
     */
    fun hasLegacyData(): Boolean {
        // Legacy data counts only while the migrated flag is unset and the stored JSON string is
        // non-empty.
        val pref = app.defaultDPreference
        return !pref.getPrefBoolean("pref_legacy_migrated", false) &&
            pref.getPrefString("ang_config", "").isNotEmpty()
    }

    /**
     * 迁移进行中时，后来的回调排队等同一个结果。
     */
    private var legacyCallbacks: ArrayList<(LegacyMigrationResult) -> Unit>? = null

    /**
     * 把 2.x 存在偏好里的节点和订阅搬进列表，无论成败都只做一次。
     */
    fun migrateLegacy(callback: (LegacyMigrationResult) -> Unit) {
        // A non-null list means a migration is running; later callers only queue and get the same
        // result.
        legacyCallbacks?.let {
            it.add(callback)
            return
        }
        legacyCallbacks = arrayListOf(callback)
        val pref = app.defaultDPreference
        val json = pref.getPrefString("ang_config", "")
        // 2.x 的"允许不安全连接"设置，作为迁移节点的默认值
        val insecure = pref.getPrefBoolean("pref_allow_insecure", false)
        scope.launch {
            val result = try {
                // plan returns null for JSON it can't read; that gives an empty result, and the
                // flag is still set below.
                val plan = withContext(Dispatchers.IO) { LegacyMigration.plan(json, insecure) }
                if (plan == null) {
                    Log.w(TAG, "2.x 保存的节点数据读不懂，跳过")
                    LegacyMigrationResult()
                } else {
                    // 逐个解析，解析失败的节点单独记下原因
                    val parsed = withContext(Dispatchers.IO) {
                        // Entries without a link map to null, so parsed stays index-aligned with
                        // plan.servers; applyLegacy depends on that alignment.
                        plan.servers.map { entry ->
                            entry.link?.let { runCatching { Core.parseLink(it) } }
                        }
                    }
                    // Runs on the main thread after both IO steps have finished.
                    applyLegacy(plan, parsed)
                }
            } catch (e: Exception) {
                Log.e(TAG, "搬 2.x 的数据失败", e)
                LegacyMigrationResult()
            }
            // 不论成败都标记为已迁移
            pref.setPrefBoolean("pref_legacy_migrated", true)
            // The list is cleared before the callbacks run, so a callback that calls migrateLegacy
            // again starts a new run instead of joining a drained queue.
            val waiting = legacyCallbacks.orEmpty()
            legacyCallbacks = null
            waiting.forEach { it(result) }
        }
    }

    /**
     * 把迁移计划 [plan] 和各节点的解析结果并进列表。
     */
    internal fun applyLegacy(
        plan: LegacyMigration.Plan,
        parsed: List<Result<JsonObject>?>
    ): LegacyMigrationResult {
        var subCount = 0
        plan.subs.forEach { sub ->
            val exists = angConfig.subItem.any { it.id == sub.id || it.url == sub.url }
            if (!exists) {
                angConfig.subItem.add(sub)
                subCount++
            }
        }

        val skipped = ArrayList<SkippedNode>()
        val added = HashSet<String>()
        var serverCount = 0
        plan.servers.forEachIndexed { index, entry ->
            val node = parsed[index]?.getOrNull()
            if (node == null) {
                // A skip reason from the plan comes first; with none, the parse exception message
                // is used, then the generic failure string.
                val reason = when (entry.skip) {
                    LegacyMigration.SkipReason.CUSTOM_CONFIG -> app.getString(R.string.legacy_skip_custom)
                    LegacyMigration.SkipReason.ONE_CLICK_PLUS -> app.getString(R.string.legacy_skip_oneclick_plus)
                    LegacyMigration.SkipReason.UNKNOWN_TYPE -> app.getString(R.string.legacy_skip_unknown)
                    null -> parsed[index]?.exceptionOrNull()?.message
                        ?: app.getString(R.string.toast_failure)
                }
                skipped.add(SkippedNode(entry.remarks, reason))
                return@forEachIndexed
            }
            // guid 已被占用就换一个新的
            val guid = if (findServer(entry.guid) == null) entry.guid else Utils.uuid
            // Migrated nodes are appended at the end whatever their group, unlike manual imports.
            angConfig.servers.add(
                ServerBean(
                    guid = guid,
                    subid = entry.subid,
                    remarks = entry.remarks.ifEmpty { CoreJson.nodeName(node) },
                    node = node
                )
            )
            // added records the guids from this run, so the selection restore below only points at
            // them.
            added.add(guid)
            serverCount++
        }

        // 只有这次新加进来的节点才恢复 2.x 的选择
        findServer(plan.selectedGuid)?.takeIf { it.guid in added }?.let {
            // If the restore doesn't apply, fixSelection on the next step picks a fallback.
            angConfig.selectedGroup = groupOf(it)
            angConfig.selected = it.guid
        }
        fixSelection()
        storeConfigFile()

        return LegacyMigrationResult(serverCount, subCount, skipped)
    }

    // endregion

    // region 订阅

    fun addSubItem(subItem: SubItemBean, index: Int): Int {
        // A negative index means append after a duplicate check; any other value replaces the
        // entry at that index.
        if (index < 0) {
            // 已有完全相同的订阅就不再加
            if (angConfig.subItem.any {
                    it.remarks == subItem.remarks
                    && it.url == subItem.url
                    && it.webSite == subItem.webSite
                    && it.icon == subItem.icon }
            ) return 0

            // A blank id gets a fresh uuid, written into the passed object.
            if (subItem.id.isEmpty()) subItem.id = Utils.uuid
            angConfig.subItem.add(subItem)
        } else {
            // An out-of-range index returns -1 and changes nothing.
            if (index >= angConfig.subItem.size) return -1
            if (subItem.id.isEmpty()) subItem.id = Utils.uuid
            // Nodes keep the old subid, so if the new item's id differs, groupOf moves them to the
            // manual group.
            angConfig.subItem[index] = subItem
        }
        storeConfigFile()
        return 0
    }

    fun removeSubItem(index: Int): Int {
        // A bad index returns -1 and changes nothing.
        if (index < 0 || index >= angConfig.subItem.size) return -1
        val sub = angConfig.subItem.removeAt(index)
        // The subscription's nodes go with it, then the selection is repaired.
        angConfig.servers.removeAll { it.subid == sub.id }
        fixSelection()
        storeConfigFile()
        return 0
    }

    /**
     * 拉订阅时默认用的 UA，带上内核版本。
     */
    private fun userAgent(): String =
        "OneClick/3.0.0 sing-box/${Core.version()}"

    /**
     * 备用 UA，不带内核信息。
     */
    private fun fallbackUserAgent(): String = "OneClick/3.0.0"

    /**
     * 用来另取一份 Clash 格式配置的 UA。
     */
    private fun clashUserAgent(): String = "OneClick/3.0.0 clash-meta"

    /** 一次拉取的结果：[body] 是正文，[bytes] 是原始字节，[hash] 用来判断内容有无变化。 */
    internal class Fetched(
        val body: String,
        val bytes: ByteArray,
        val hash: String,
        val parsed: ParsedSubscription,
        val usage: SubUsage?
    )

    /**
     * Throws on connection errors, non-2xx status or parse exceptions; fetchWithFallback decides
     * whether to retry.
     */
    private fun fetch(url: String, userAgent: String): Fetched {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Waits up to 15 s to connect and 30 s between reads.
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", userAgent)
            val code = connection.responseCode
            // Any status outside 200..299 becomes an exception whose message carries the code.
            if (code !in 200..299) {
                error(app.getString(R.string.sub_error_http_status, code))
            }
            // The whole body is read into memory.
            val bytes = connection.inputStream.use { it.readBytes() }
            // Decodes with the platform default charset.
            val body = String(bytes)
            val parsed = Core.parseSubscription(body)
            // Usage comes from the subscription-userinfo header and may be null.
            val usage = Core.parseUsage(
                connection.getHeaderField("subscription-userinfo")
            )
            // The hash covers the raw bytes, so any byte change counts as new content.
            return Fetched(body, bytes, sha256(bytes), parsed, usage)
        } finally {
            // The finally block disconnects on the error paths too.
            connection.disconnect()
        }
    }

    /**
     * Gives the digest as lowercase hex, two characters per byte, 64 in all.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * 拉订阅：先用默认 UA；拉取失败或没有节点时换备用 UA 再试一次。
     * 拿到节点后再尝试补上 Clash 配置。
     */
    internal fun fetchWithFallback(url: String): Fetched {
        val first = try {
            fetch(url, userAgent())
        } catch (e: Exception) {
            // The retry is used only if it yields nodes; otherwise the first exception is
            // rethrown, so its message describes the first failure.
            val retry = runCatching { fetch(url, fallbackUserAgent()) }.getOrNull()
            // 备用 UA 也没拿到节点就抛出最初的错误
            return if (retry != null && retry.parsed.nodes.isNotEmpty()) {
                withClashProfile(url, retry)
            } else throw e
        }

        // A successful fetch with no nodes also gets one retry with the fallback agent.
        if (first.parsed.nodes.isEmpty()) {
            val retry = runCatching { fetch(url, fallbackUserAgent()) }.getOrNull()
            if (retry != null && retry.parsed.nodes.isNotEmpty()) {
                return withClashProfile(url, retry)
            }
            // 两种 UA 都没有节点，返回第一次的结果
            return first
        }
        // Even with nodes on the first try, withClashProfile may swap in a merged result.
        return withClashProfile(url, first)
    }

    /**
     * sing-box 格式的订阅再用 Clash UA 拉一次，能合并出节点就用合并后的结果。
     */
    private fun withClashProfile(url: String, primary: Fetched): Fetched {
        // Only a primary of format "sing-box" with nodes tries the second fetch.
        if (primary.parsed.format != "sing-box" || primary.parsed.nodes.isEmpty()) return primary
        // Every failure path returns primary unchanged, so the merge never breaks an update.
        val second = runCatching { fetch(url, clashUserAgent()) }.getOrNull() ?: return primary
        if (second.parsed.format != "clash") return primary
        val profile = runCatching {
            Core.applyClashProfile(primary.body, second.body)
        }.getOrNull() ?: return primary
        // A merged result hashes both byte arrays plus a fixed suffix, so it never equals a hash
        // of primary alone, and switching between merged and unmerged results counts as a change.
        if (profile.nodes.isEmpty()) return primary
        // 两份内容都计入哈希，任一变化都算更新
        return Fetched(primary.body, primary.bytes,
            sha256(primary.bytes + second.bytes + "v2".toByteArray()), profile, primary.usage)
    }

    /**
     * 拉取订阅并更新节点列表。
     *
     * @param onlySubId 只更新这个订阅，null 表示全部。
     * @param force 内容没变也重新替换节点。
     */
    fun updateSubscriptions(
        onlySubId: String? = null,
        force: Boolean = false,
        callback: (SubUpdateResult) -> Unit
    ) {
        // The targets are captured as id/url pairs before launch; items with empty ids or invalid
        // URLs are left out without being reported.
        val targets = angConfig.subItem
            .filter { onlySubId == null || it.id == onlySubId }
            .filter { it.id.isNotEmpty() && Utils.isValidUrl(it.url) }
            .map { it.id to it.url }

        scope.launch {
            var updated = 0
            var unchanged = 0
            var total = 0
            val rejected = ArrayList<SkippedNode>()
            val unusual = ArrayList<SkippedNode>()
            val changed = HashSet<String>()

            // Subscriptions are fetched one after another, each on IO, with the results handled
            // back on the main thread.
            targets.forEach { (subId, url) ->
                val result = withContext(Dispatchers.IO) {
                    runCatching { fetchWithFallback(url) }
                }
                // Looked up again after the fetch, since the subscription may have been removed in
                // the meantime.
                val sub = findSub(subId) ?: return@forEach

                // A failed fetch records the subscription as rejected and leaves its nodes
                // untouched.
                result.getOrElse {
                    val reason = result.exceptionOrNull()?.message
                        ?: app.getString(R.string.toast_failure)
                    Log.w(TAG, "订阅 ${sub.remarks} 更新失败：$reason")
                    rejected.add(SkippedNode(sub.remarks, reason))
                    return@forEach
                }.let { fetched ->
                    sub.usage = fetched.usage
                    // The update time and test URL are refreshed even when the content turns out
                    // unchanged.
                    sub.updatedAt = System.currentTimeMillis()
                    sub.urlTestUrl = fetched.parsed.urlTestUrl

                    // An equal hash without force counts as unchanged and keeps the current nodes.
                    if (!force && sub.contentHash == fetched.hash) {
                        // 内容没变，不用替换
                        unchanged++
                        return@forEach
                    }

                    // contentHash is not updated here, so the next run processes this content
                    // again.
                    if (fetched.parsed.nodes.isEmpty()) {
                        // 没拿到节点时保留原有节点
                        sub.skipped = ArrayList(fetched.parsed.skipped)
                        rejected.add(SkippedNode(
                            sub.remarks, app.getString(R.string.sub_error_no_nodes)))
                        unusual.addAll(fetched.parsed.skipped)
                        return@forEach
                    }

                    // The hash is stored only after the nodes are replaced, so a later equal hash
                    // means this content is already applied.
                    replaceSubServers(sub, fetched.parsed.nodes)
                    sub.contentHash = fetched.hash
                    sub.skipped = ArrayList(fetched.parsed.skipped)
                    unusual.addAll(fetched.parsed.skipped)
                    total += fetched.parsed.nodes.size
                    changed.add(subId)
                    updated++
                }
            }

            // The selection is repaired once after all subscriptions, then there is one write and
            // one callback.
            fixSelection()
            storeConfigFile()
            callback(SubUpdateResult(updated, unchanged, rejected, total, unusual, changed))
        }
    }

    /**
     * 用新拉到的节点替换订阅里的节点；名字和连接都相同的沿用原来的条目。
     */
    internal fun replaceSubServers(sub: SubItemBean, nodes: List<JsonObject>) {
        // The old entries in list order; they serve as both the match pool and the set to remove.
        val old = angConfig.servers.filter { it.subid == sub.id }

        val remaining = old.toMutableList()
        val fresh = nodes.map { node ->
            val same = remaining.firstOrNull {
                // A match needs the same name and sameConnection; each old entry is used at most
                // once, so duplicate nodes pair up one to one.
                it.remarks == CoreJson.nodeName(node) && CoreJson.sameConnection(it.node, node)
            }
            // A matched entry keeps its guid and other fields, so a selected node stays selected.
            if (same != null) {
                remaining.remove(same)
                same.node = node
                same
            } else newServer(node, sub.id, false)
        }

        // 放回原来的位置，不打乱其他组的顺序
        val insertAt = angConfig.servers.indexOfFirst { it.subid == sub.id }
        // insertAt, found before removal, is the first old node's index; every entry before it
        // survives, so it stays valid. It is -1 when the subscription had no nodes.
        angConfig.servers.removeAll(old)
        // The -1 case falls to the else branch, which appends the fresh nodes at the end.
        if (insertAt in 0..angConfig.servers.size) {
            angConfig.servers.addAll(insertAt, fresh)
        } else {
            angConfig.servers.addAll(fresh)
        }
    }

    // endregion

    /**
     * 节点的类型，认不出的当作自定义。
     */
    fun typeOf(server: ServerBean): EConfigType =
        CoreJson.nodeType(server.node) ?: EConfigType.CUSTOM

    /**
     * Uses the known type's label, then the raw protocol name, then the custom label.
     */
    fun typeLabel(server: ServerBean): String =
        CoreJson.nodeType(server.node)?.desc ?: CoreJson.nodeProtocol(server.node)
            .ifEmpty { EConfigType.CUSTOM.desc }
}

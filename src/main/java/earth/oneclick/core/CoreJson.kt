/*
 * Translates between the app's data and the JSON strings exchanged with the core. It reads fields
 * from node objects, assembles config and speed-test requests, and parses config, subscription and
 * usage replies. The field readers fall back to an empty string, zero or null instead of throwing
 * on a missing or mistyped field, while the reply parsers require the top level to be a JSON
 * object. The tag constants and node-<guid> format are shared with CoreClient, which strips the
 * same prefix when it reads group pushes.
 */
package earth.oneclick.core

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import earth.oneclick.dto.AngConfig
import earth.oneclick.dto.EConfigType

/**
 * 内核通信拼装层：读取节点 JSON 字段，拼装发给内核的请求 JSON，解析内核返回的应答 JSON。
 */
object CoreJson {

    /**
     * These group tags must match what CoreClient compares against in writeGroups and passes to
     * selectOutbound and urlTest.
     */
    const val TAG_PROXY = "proxy"
    const val TAG_AUTO = "auto"

    /** 节点 outbound tag 前缀：`node-<guid>`。 */
    const val NODE_TAG_PREFIX = "node-"

    /** mixed 入站的默认端口。 */
    const val DEFAULT_MIXED_PORT = 10808

    /** urlTest 请求的默认超时（毫秒）。 */
    const val URL_TEST_TIMEOUT_MS = 5000

    /** 入站形态：tun，或本地 mixed 端口。 */
    const val INBOUND_TUN = "tun"
    const val INBOUND_MIXED = "mixed"

    /** 内核的路由模式。 */
    const val MODE_AUTO = "auto"
    const val MODE_DIRECT = "direct"
    const val MODE_GLOBAL = "global"

    /**
     * A single shared Gson instance serializes requests and deserializes usage replies.
     */
    val gson = Gson()

    /** 节点出站 tag：`node-<guid>`。 */
    fun nodeTag(guid: String): String = NODE_TAG_PREFIX + guid

    /** 路由选项 prefValue → 内核路由模式。
     *  0=全局 → global；9=直连 → direct；其他 → auto。 */
    fun routingModeToCore(prefValue: String?): String = when (prefValue) {
        "0" -> MODE_GLOBAL
        "9" -> MODE_DIRECT
        else -> MODE_AUTO
    }

    /** 节点基础字段：名称 / 类型字符串 / 服务端地址 / 端口，以及原始分享链接。
     *  端口缺失或无法转成数字时为 0。 */
    fun nodeName(node: JsonObject): String = string(node, "name")
    fun nodeProtocol(node: JsonObject): String = string(node, "type")
    fun nodeServer(node: JsonObject): String = string(node, "server")
    /**
     * A numeric primitive is truncated to an int, and a string primitive is parsed, so "443" gives
     * 443. A string like "abc" throws NumberFormatException and gives 0, and an object, an array
     * or a missing key also gives 0.
     */
    fun nodePort(node: JsonObject): Int = try {
        node["port"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    } catch (e: NumberFormatException) {
        0
    }
    /**
     * Like the other readers, it returns an empty string when the link field is missing or not a
     * primitive.
     */
    fun nodeLink(node: JsonObject): String = string(node, "link")

    /** 节点的 outbound 对象；没有此字段或不是对象时为 null。 */
    fun nodeOutbound(node: JsonObject): JsonObject? = node["outbound"]?.takeIf { it.isJsonObject }?.asJsonObject

    /** 按类型字符串得到节点的 [EConfigType]。 */
    fun nodeType(node: JsonObject): EConfigType? = EConfigType.fromProtocol(nodeProtocol(node))

    /**
     * 两个节点是否同一连接：outbound 相等 + kind 相同（空视为 "outbound"）+ extra 相等
     * （缺失或空数组视为同一个空数组）。
     */
    fun sameConnection(a: JsonObject, b: JsonObject): Boolean =
        a["outbound"] == b["outbound"] &&
            string(a, "kind").ifEmpty { "outbound" } == string(b, "kind").ifEmpty { "outbound" } &&
            extraOf(a) == extraOf(b)

    /**
     * A missing extra, a non-array extra and [] all collapse to a new empty array, so
     * sameConnection treats them as equal; non-empty arrays are compared element by element.
     */
    private fun extraOf(node: JsonObject): JsonElement =
        (node["extra"] as? JsonArray)
            ?.takeIf { it.size() > 0 }
            ?: JsonArray()

    /**
     * Numbers and booleans come back as their string form; a null, object, array or absent key
     * gives an empty string.
     */
    private fun string(obj: JsonObject, key: String): String = obj[key]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * 节点列表与路由设置 → 发给内核的配置请求 JSON。selected 为空时按 "auto"。
     */
    fun buildConfigRequest(
        servers: List<AngConfig.ServerBean>,
        selected: String,
        settings: CoreSettings,
    ): String {
        // Request shape: nodes as an array of {id, node}, then selected, mode, rules,
        // rule_set_dir, inbound and disable_ipv6, plus optional keys added only when they apply.
        val request = JsonObject()
        val nodesArray = JsonArray()
        for (server in servers) {
            val entry = JsonObject()
            entry.addProperty("id", server.guid)
            entry.add("node", server.node)
            nodesArray.add(entry)
        }
        request.add("nodes", nodesArray)
        // An empty selection is sent as auto, the same fallback parseBuildResult applies to the
        // reply.
        request.addProperty("selected", selected.ifEmpty { TAG_AUTO })
        request.addProperty("mode", settings.mode)

        val rules = JsonObject()
        // Both rule arrays are always written, even when empty, so the rules object always has
        // proxy and direct keys.
        rules.add("proxy", JsonArray().apply { settings.proxyRules.forEach { add(it) } })
        rules.add("direct", JsonArray().apply { settings.directRules.forEach { add(it) } })
        request.add("rules", rules)

        request.addProperty("rule_set_dir", settings.ruleSetDir)
        request.addProperty("inbound", settings.inbound)
        request.addProperty("disable_ipv6", settings.disableIpv6)
        if (settings.urlTestUrl.isNotEmpty()) request.addProperty("urltest_url", settings.urlTestUrl)
        // mixed_port is written only for the mixed inbound and is omitted for tun.
        if (settings.inbound == INBOUND_MIXED) request.addProperty("mixed_port", settings.mixedPort)
        if (settings.includePackage.isNotEmpty()) {
            // include 列表优先；没设时才用 exclude 列表。
            request.add("include_package", stringArray(settings.includePackage))
        } else if (settings.excludePackage.isNotEmpty()) {
            request.add("exclude_package", stringArray(settings.excludePackage))
        }
        // Gson serialization leaves the node objects' structure intact inside the output string.
        return gson.toJson(request)
    }

    /** 解析配置应答 `{config, dropped, selected}`：dropped 为被丢弃的节点 id+原因，selected 为空时按 "auto"。 */
    fun parseBuildResult(json: String): BuildResult {
        // A reply whose top level is not a JSON object makes asJsonObject throw, and the exception
        // reaches the caller.
        val reply = JsonParser.parseString(json).asJsonObject
        val dropped = mutableListOf<DroppedNode>()
        // A missing or non-array dropped field yields an empty list, and each entry's missing id
        // or reason becomes an empty string.
        reply["dropped"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
            val entry = element.asJsonObject
            dropped.add(DroppedNode(string(entry, "id"), string(entry, "reason")))
        }
        return BuildResult(
            string(reply, "config"),
            dropped,
            string(reply, "selected").ifEmpty { TAG_AUTO },
        )
    }

    /**
     * 构造测速请求。`node`=节点 JSON；dns 与 url 为空时不写入请求。
     */
    fun urlTestRequest(node: JsonObject, dns: String, timeoutMs: Int = URL_TEST_TIMEOUT_MS, url: String = ""): String {
        // timeout_ms is always present and defaults to URL_TEST_TIMEOUT_MS, while dns and url are
        // optional keys.
        val request = JsonObject()
        request.add("node", node)
        request.addProperty("timeout_ms", timeoutMs)
        if (dns.isNotEmpty()) request.addProperty("dns", dns)
        if (url.isNotEmpty()) request.addProperty("url", url)
        return gson.toJson(request)
    }

    /**
     * 解析订阅应答 `{format, nodes, skipped, urltest_url}`；nodes 里不是对象的元素跳过。
     */
    fun parseSubscriptionResult(json: String): ParsedSubscription {
        // As in parseBuildResult, a non-object top level throws here.
        val reply = JsonParser.parseString(json).asJsonObject
        val nodes = mutableListOf<JsonObject>()
        // Non-object elements of nodes are dropped silently; a missing nodes field gives an empty
        // list.
        reply["nodes"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
            if (element.isJsonObject) nodes.add(element.asJsonObject)
        }
        val skipped = mutableListOf<AngConfig.SkippedNode>()
        reply["skipped"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
            val entry = element.asJsonObject
            // A missing name or reason becomes an empty string, as with the other readers.
            skipped.add(AngConfig.SkippedNode(string(entry, "name"), string(entry, "reason")))
        }
        return ParsedSubscription(
            string(reply, "format"),
            nodes,
            skipped,
            string(reply, "urltest_url"),
        )
    }

    /** 解析用量 JSON → [AngConfig.SubUsage]；空白或解析失败返回 null。 */
    fun parseUsage(json: String): AngConfig.SubUsage? {
        // Returns null early, so Gson never sees an empty or whitespace-only string.
        if (json.isBlank()) return null
        return try {
            // Malformed JSON makes Gson throw a RuntimeException subclass, which the catch turns
            // into null.
            gson.fromJson(json, AngConfig.SubUsage::class.java)
        } catch (e: RuntimeException) {
            null
        }
    }

    // ===== 内部 =====

    private fun stringArray(items: List<String>): JsonArray = JsonArray().apply { items.forEach { add(it) } }
}

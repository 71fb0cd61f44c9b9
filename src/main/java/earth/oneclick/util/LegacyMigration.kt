/*
 * Reads the node list that 2.x kept in the ang_config preference and plans its move into the
 * current store, without touching the store: subscriptions are carried over as they were, and each
 * node becomes a share link for the core to parse, or a skip reason when it can't be one.
 * AngConfigManager.migrateLegacy parses the links and applies the plan.
 */
package earth.oneclick.util

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import earth.oneclick.core.ShadowsocksForm
import earth.oneclick.core.ShareLinks
import earth.oneclick.core.SocksForm
import earth.oneclick.core.TrojanForm
import earth.oneclick.core.VmessForm
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.dto.EConfigType

object LegacyMigration {

    /** 2.x 的 OneClick+ 订阅 id，其节点不迁移。 */
    private const val ONE_CLICK_PLUS_SUB_ID = "ONE_CLICK_PLUS_SUB_ID"

    enum class SkipReason { CUSTOM_CONFIG, ONE_CLICK_PLUS, UNKNOWN_TYPE }

    /** One 2.x node: [link] is null exactly when [skip] is set. */
    data class ServerEntry(
        val guid: String,
        val subid: String,
        val remarks: String,
        val link: String?,
        val skip: SkipReason?,
    )

    /** [selectedGuid] is the guid of the node 2.x had selected, or "" when its index was out of range. */
    data class Plan(
        val subs: List<SubItemBean>,
        val servers: List<ServerEntry>,
        val selectedGuid: String,
    )

    /**
     * Plans the move of a 2.x `{vmess: [...], index, subItem: [...]}` JSON; null when [json] is not
     * a JSON object. [insecure] is 2.x's allow-insecure setting, which the Trojan links carry on.
     */
    fun plan(json: String, insecure: Boolean): Plan? {
        val root = try {
            JsonParser.parseString(json)
        } catch (e: RuntimeException) {
            null
        }
        if (root == null || !root.isJsonObject) return null
        val config = root.asJsonObject

        val subs = objects(config["subItem"])
            .filter { str(it, "id") != ONE_CLICK_PLUS_SUB_ID }
            .map {
                SubItemBean(str(it, "id"), str(it, "remarks"), str(it, "url"), str(it, "webSite"), str(it, "icon"))
            }
        // A missing guid gets a fresh one, so every migrated node can be found by its guid.
        val servers = objects(config["vmess"]).map { entry(it, insecure) }
        val index = int(config, "index")
        return Plan(subs, servers, servers.getOrNull(index)?.guid.orEmpty())
    }

    private fun entry(node: JsonObject, insecure: Boolean): ServerEntry {
        val guid = str(node, "guid").ifEmpty { Utils.uuid }
        val subid = str(node, "subid")
        val remarks = str(node, "remarks")
        val type = EConfigType.fromInt(int(node, "configType"))
        val address = str(node, "address")
        val port = int(node, "port")
        // 2.x 的字段复用：ss 的 id 是密码、security 是加密方式；trojan 的 id 是密码、requestHost 是 SNI。
        val link = when {
            subid == ONE_CLICK_PLUS_SUB_ID -> null
            type == EConfigType.VMESS -> ShareLinks.vmess(VmessForm(
                remarks, address, port, str(node, "id"), int(node, "alterId"),
                str(node, "security").ifEmpty { "auto" }, str(node, "network").ifEmpty { "tcp" },
                str(node, "headerType").ifEmpty { "none" }, str(node, "requestHost"), str(node, "path"),
                str(node, "streamSecurity")))
            type == EConfigType.SHADOWSOCKS -> ShareLinks.shadowsocks(
                ShadowsocksForm(remarks, address, port, str(node, "id"), str(node, "security")))
            type == EConfigType.SOCKS -> ShareLinks.socks(SocksForm(remarks, address, port))
            type == EConfigType.TROJAN -> ShareLinks.trojan(
                TrojanForm(remarks, address, port, str(node, "id"), str(node, "requestHost")))
                .let { if (insecure) allowInsecure(it) else it }
            else -> null
        }
        val skip = when {
            link != null -> null
            subid == ONE_CLICK_PLUS_SUB_ID -> SkipReason.ONE_CLICK_PLUS
            type == EConfigType.CUSTOM -> SkipReason.CUSTOM_CONFIG
            else -> SkipReason.UNKNOWN_TYPE
        }
        return ServerEntry(guid, subid, remarks, link, skip)
    }

    /** Adds allowInsecure=1 to a Trojan link's query, before its #remarks. */
    private fun allowInsecure(link: String): String {
        val base = link.substringBefore('#')
        val separator = if ('?' in base) "&" else "?"
        return base + separator + "allowInsecure=1" + link.removePrefix(base)
    }

    private fun objects(element: JsonElement?): List<JsonObject> =
        if (element != null && element.isJsonArray) {
            element.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
        } else emptyList()

    private fun str(obj: JsonObject, key: String): String =
        obj[key]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun int(obj: JsonObject, key: String): Int = try {
        obj[key]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
    } catch (e: NumberFormatException) {
        0
    }
}

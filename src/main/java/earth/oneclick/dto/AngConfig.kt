/*
 * The stored list of nodes and subscriptions, written to and read from servers.json by Gson. Every
 * constructor parameter has a default, so Gson goes through the no-argument constructor and fields
 * missing from an older file keep their defaults instead of becoming null.
 */
package earth.oneclick.dto

import com.google.gson.JsonObject

data class AngConfig(
    val servers: ArrayList<ServerBean> = ArrayList(),
    val subItem: ArrayList<SubItemBean> = ArrayList(),
    // A node's guid, "auto" for the automatic choice in selectedGroup, or "" for none.
    var selected: String = "",
    // A subscription id, or "" for the manual group.
    var selectedGroup: String = "",
) {
    /**
     * One node: subid is its subscription's id ("" for manual nodes), node is what the core's
     * parseLink returns, custom marks a node imported as outbound JSON, and testResult is the last
     * latency in milliseconds (0 untested, -1 failed).
     */
    data class ServerBean(
        val guid: String = "",
        val subid: String = "",
        var remarks: String = "",
        var node: JsonObject = JsonObject(),
        var custom: Boolean = false,
        var testResult: Int = 0,
    )

    /**
     * One subscription. contentHash is the hash of the last content applied (empty before the
     * first update), updatedAt the time of the last successful fetch in milliseconds, and skipped
     * the entries the last update couldn't use.
     */
    data class SubItemBean(
        var id: String = "",
        val remarks: String = "",
        val url: String = "",
        val webSite: String = "",
        val icon: String = "",
        var contentHash: String = "",
        var usage: SubUsage? = null,
        var updatedAt: Long = 0,
        var urlTestUrl: String = "",
        var skipped: List<SkippedNode> = emptyList(),
    )

    /** Traffic in bytes and the expiry time in seconds, from the subscription-userinfo header. */
    data class SubUsage(
        val upload: Long = 0,
        val download: Long = 0,
        val total: Long = 0,
        val expire: Long = 0,
    )

    /** An entry that wasn't imported, and why. */
    data class SkippedNode(
        val name: String = "",
        val reason: String = "",
    )
}

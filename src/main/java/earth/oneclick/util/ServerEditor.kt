/*
 * Picks the server-editing Activity for a stored server. Custom entries always go to
 * Server2Activity. Shadowsocks, VMess, SOCKS and Trojan nodes each map to their own Activity,
 * returned only after the share-link round-trip check passes.
 */
package earth.oneclick.util

import android.app.Activity
import com.google.gson.JsonObject
import earth.oneclick.core.Core
import earth.oneclick.core.CoreJson
import earth.oneclick.core.ShareLinks
import earth.oneclick.dto.AngConfig
import earth.oneclick.dto.EConfigType
import earth.oneclick.ui.Server2Activity
import earth.oneclick.ui.Server3Activity
import earth.oneclick.ui.Server4Activity
import earth.oneclick.ui.ServerActivity
import earth.oneclick.ui.ServerTrojanActivity

/** Which editing Activity owns a stored server's connection parameters (see ServerEditor.editorFor). */
object ServerEditor {

    /**
     * Resolves the home-list entry to the Activity that can safely edit it, or null
     * when editing is not supported.
     *
     * The stored node is encoded with its protocol's share-link codec and parsed
     * back; the editor is offered only when the result is the same connection as
     * the node actually saved, so opening the editor and saving without changes
     * preserves the stored connection.
     */
    fun editorFor(server: AngConfig.ServerBean): Class<out Activity>? {
        // Custom servers skip the round-trip check entirely.
        if (server.custom) return Server2Activity::class.java
        // A server whose node outbound cannot be extracted cannot be edited.
        val node = CoreJson.nodeOutbound(server.node) ?: return null
        val type = AngConfigManager.typeOf(server)
        val link: String
        val target: Class<out Activity>
        // Other configuration types have no share-link editor and return null.
        when (type) {
            EConfigType.SHADOWSOCKS -> {
                link = ShareLinks.shadowsocks(ShareLinks.shadowsocksForm(server.remarks, node))
                target = Server3Activity::class.java
            }

            EConfigType.VMESS -> {
                link = ShareLinks.vmess(ShareLinks.vmessForm(server.remarks, node))
                target = ServerActivity::class.java
            }

            EConfigType.SOCKS -> {
                link = ShareLinks.socks(ShareLinks.socksForm(server.remarks, node))
                target = Server4Activity::class.java
            }

            EConfigType.TROJAN -> {
                link = ShareLinks.trojan(ShareLinks.trojanForm(server.remarks, node))
                target = ServerTrojanActivity::class.java
            }

            else -> return null
        }
        // A link that fails to parse, whether by throwing or by returning null, makes the server
        // non-editable.
        val round = runCatching { Core.parseLink(link) }.getOrNull() ?: return null
        // Returns the Activity only when CoreJson.sameConnection accepts the parsed result against
        // the stored node; otherwise returns null.
        return target.takeIf { CoreJson.sameConnection(round, server.node) }
    }
}

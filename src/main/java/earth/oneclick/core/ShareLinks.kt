/*
 * Converts proxy outbound JSON objects into per-protocol form objects, and turns those forms into
 * share-link strings. The parse methods read an outbound through tolerant getters that return an
 * empty string, zero, false, null or an empty list for keys that are missing or have the wrong
 * type, so they always produce a form. The generators then encode a form: vmess as base64 JSON,
 * and the other types as host:port URLs with percent-escaped credentials and remarks. A caller
 * runs a parse method and passes its result to the matching generator; nothing keeps state between
 * calls.
 */
package earth.oneclick.core

import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.Base64

/**
 * Share links, one per node type:
 * - `vmess://` base64 JSON
 * - `ss://`    base64(method:password)@host:port
 * - `trojan://`password@host:port[?sni=...]
 * - `socks://` host:port
 */
object ShareLinks {

    // ---------- generate share link from a form ----------

    fun vmess(form: VmessForm): String {
        // Port and alterId are written as JSON strings rather than numbers, so every value in this
        // object is a string.
        val obj = JsonObject().apply {
            addProperty("v", "2")
            addProperty("ps", form.remarks)
            addProperty("add", form.address)
            addProperty("port", form.port.toString())
            addProperty("id", form.id)
            addProperty("aid", form.alterId.toString())
            addProperty("scy", form.security)
            addProperty("net", form.network)
            addProperty("type", form.headerType)
            addProperty("host", form.requestHost)
            addProperty("path", form.path)
            addProperty("tls", form.streamSecurity)
        }
        // Uses the standard base64 alphabet with padding, unlike the URL-safe unpadded encoding
        // used for ss links.
        val b64 = Base64.getEncoder().encodeToString(CoreJson.gson.toJson(obj).toByteArray(Charsets.UTF_8))
        return "vmess://$b64"
    }

    fun shadowsocks(form: ShadowsocksForm): String {
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the userinfo part
        // before '@'.
        val b64 = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("${form.method}:${form.password}".toByteArray(Charsets.UTF_8))
        return "ss://$b64@${hostPort(form.address, form.port)}#${escape(form.remarks)}"
    }

    fun socks(form: SocksForm): String =
        "socks://${hostPort(form.address, form.port)}#${escape(form.remarks)}"

    fun trojan(form: TrojanForm): String {
        val q = if (form.sni.isNotEmpty()) "?sni=${escape(form.sni)}" else ""
        return "trojan://${escape(form.password)}@${hostPort(form.address, form.port)}$q#${escape(form.remarks)}"
    }

    // ---------- parse node fields into a form ----------

    fun vmessForm(remarks: String, outbound: JsonObject): VmessForm {
        val tlsObj = outbound.getObject("tls")
        // TLS counts only when tls.enabled is a JSON boolean true; a missing tls object, or the
        // string "true", leaves streamSecurity empty.
        val streamSecurity = if (tlsObj != null && tlsObj.getBoolean("enabled")) "tls" else ""
        val transportObj = outbound.getObject("transport")
        // no transport (or an unknown one) = raw TCP
        var network = "tcp"
        var headerType = "none"
        var requestHost = ""
        var path = ""
        if (transportObj != null) {
            when (transportObj.getString("type")) {
                "ws" -> {
                    network = "ws"
                    // A missing headers object or Host key gives an empty requestHost rather than
                    // null.
                    requestHost = transportObj.getObject("headers")?.getString("Host").orEmpty()
                    path = transportObj.getString("path")
                }
                "http" -> {
                    // HTTP transport over TLS is h2, otherwise TCP with a fake-http header
                    if (streamSecurity == "tls") network = "h2" else headerType = "http"
                    // The host field may be an array or a single string; ["a.test","b.test"]
                    // becomes "a.test,b.test".
                    requestHost = transportObj.getStringList("host").joinToString(",")
                    path = transportObj.getString("path")
                }
                "quic" -> network = "quic"
            }
        }
        // An empty or missing security falls back to auto, matching the form's default; a missing
        // port or alter_id becomes 0.
        return VmessForm(
            remarks = remarks,
            address = outbound.getString("server"),
            port = outbound.getInt("server_port"),
            id = outbound.getString("uuid"),
            alterId = outbound.getInt("alter_id"),
            security = outbound.getString("security").ifEmpty { "auto" },
            network = network,
            headerType = headerType,
            requestHost = requestHost,
            path = path,
            streamSecurity = streamSecurity,
        )
    }

    fun shadowsocksForm(remarks: String, outbound: JsonObject) = ShadowsocksForm(
        remarks = remarks,
        address = outbound.getString("server"),
        port = outbound.getInt("server_port"),
        password = outbound.getString("password"),
        method = outbound.getString("method"),
    )

    fun socksForm(remarks: String, outbound: JsonObject) = SocksForm(
        remarks = remarks,
        address = outbound.getString("server"),
        port = outbound.getInt("server_port"),
    )

    fun trojanForm(remarks: String, outbound: JsonObject): TrojanForm {
        val tlsObj = outbound.getObject("tls")
        return TrojanForm(
            remarks = remarks,
            address = outbound.getString("server"),
            port = outbound.getInt("server_port"),
            password = outbound.getString("password"),
            sni = tlsObj?.getString("server_name").orEmpty(),
        )
    }

    private fun hostPort(host: String, port: Int): String {
        val h = host.trim()
        return if (h.contains(':') && !h.startsWith("[")) "[$h]:$port" else "$h:$port"
    }

    /**
     * URLEncoder uses form encoding, where a space becomes '+'; replacing it with %20 gives
     * path-style escaping, and a literal '+' is already %2B, so the replace does not change it.
     */
    private fun escape(text: String): String =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    // ---------- JSON getters (null/primitive safe) ----------

    private fun JsonObject.getString(key: String): String {
        val e = get(key) ?: return ""
        // Arrays, objects and JSON null all read as an empty string.
        return if (e.isJsonPrimitive) e.asString else ""
    }

    /**
     * A string primitive such as "8080" is parsed to 8080; a non-numeric one makes asInt throw
     * NumberFormatException, which is mapped to 0.
     */
    private fun JsonObject.getInt(key: String): Int = try {
        val e = get(key)
        if (e != null && e.isJsonPrimitive) e.asInt else 0
    } catch (e: NumberFormatException) { 0 }

    private fun JsonObject.getBoolean(key: String): Boolean {
        val e = get(key) ?: return false
        return e.isJsonPrimitive && e.asJsonPrimitive.isBoolean && e.asBoolean
    }

    private fun JsonObject.getObject(key: String): JsonObject? {
        val e = get(key)
        return if (e != null && e.isJsonObject) e.asJsonObject else null
    }

    private fun JsonObject.getStringList(key: String): List<String> {
        val e = get(key) ?: return emptyList()
        return when {
            // Non-primitive array elements are dropped instead of failing the whole list.
            e.isJsonArray -> e.asJsonArray.filter { it.isJsonPrimitive }.map { it.asString }
            e.isJsonPrimitive -> listOf(e.asString)
            else -> emptyList()
        }
    }
}

/*
 * The node store as the app drives it: AngApplication.onCreate injects AngConfigManager, and each
 * call below reports through its callback on the main looper. Subscriptions are served by an
 * HttpServer on 127.0.0.1.
 */
package earth.oneclick.util

import android.os.Looper
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SkippedNode
import earth.oneclick.dto.AngConfig.SubUsage
import earth.oneclick.dto.EConfigType
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test drives the store through its asynchronous calls and checks both the returned result
 * objects and the stored lists.
 */
@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {

    private val app get() = AngApplication.CONTEXT
    /**
     * A getter, so each read fetches AngConfigManager.configs again. This matters after reload,
     * which replaces the object.
     */
    private val configs get() = AngConfigManager.configs
    /**
     * Set by serve so that stopServer can free the port after the test.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // Null when the test served nothing. stop(0) closes the server without waiting.
        server?.stop(0)
    }

    /** Runs the main looper until the callback has been called. */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        // T : Any lets null mean the callback has not run yet.
        var result: T? = null
        start { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null) {
            check(System.currentTimeMillis() < deadline) { "no callback" }
            // The callback is delivered on the main looper, so the loop has to idle the looper for
            // it to run at all. It gives up after 20 seconds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!
    }

    private fun import(text: String) = await<ImportResult> { AngConfigManager.importText(text, it) }

    private fun update(subId: String? = null) =
        await<SubUpdateResult> { AngConfigManager.updateSubscriptions(subId, callback = it) }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Reads the stored node's "outbound" object. The !! throws if no node has that guid.
     */
    private fun outbound(guid: String): JsonObject = AngConfigManager.findServer(guid)!!.node["outbound"].asJsonObject

    private val vmess = "vmess://" + b64("""{"v":"2","ps":"vm","add":"1.1.1.1","port":"443",""" +
        """"id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"ws","host":"h.test","path":"/p","tls":"tls"}""")

    @Test
    fun importsLinksJsonListsAndSubscriptionUrls() {
        // Each link must add exactly one node, and the type check reads the last node, so new
        // nodes are appended.
        val links = listOf(
            vmess to EConfigType.VMESS,
            "ss://${b64("aes-256-gcm:pw")}@2.2.2.2:8388#ss" to EConfigType.SHADOWSOCKS,
            "trojan://pw@3.3.3.3:443?sni=t.test#tj" to EConfigType.TROJAN,
            "socks://4.4.4.4:1080#sk" to EConfigType.SOCKS,
        )
        for ((link, type) in links) {
            val result = import(link)
            assertEquals(link, 1, result.added)
            assertEquals(type, AngConfigManager.typeOf(configs.servers.last()))
        }
        assertEquals(listOf("vm", "ss", "tj", "sk"), configs.servers.map { it.remarks })

        // An outbound object is kept as a custom node.
        assertEquals(1, import("""{"type":"hysteria2","tag":"hy","server":"5.5.5.5","server_port":443}""").added)
        configs.servers.last().let {
            assertTrue(it.custom)
            assertEquals("hy", it.remarks)
            assertEquals(EConfigType.HYSTERIA2, AngConfigManager.typeOf(it))
        }

        // A base64 list: the bad line is reported and the others are added.
        val list = import(b64("trojan://a@6.6.6.6:443#t2\nvless://x@7.7.7.7:443#bad\nsocks://8.8.8.8:1080#s2\n"))
        assertEquals(2, list.added)
        assertEquals(listOf("bad"), list.skipped.map { it.name })
        assertEquals(7, configs.servers.size)

        // A subscription URL adds a subscription and no nodes; the same URL again adds nothing.
        val sub = import("https://sub.example.com/s?token=1")
        assertEquals(0, sub.added)
        // The new subscription is named after the URL's host.
        assertEquals("sub.example.com", AngConfigManager.findSub(sub.subscriptionId!!)!!.remarks)
        // Importing the same URL again returns the existing id instead of adding a second
        // subscription.
        assertEquals(sub.subscriptionId, import("https://sub.example.com/s?token=1").subscriptionId)
        assertEquals(1, configs.subItem.size)

        // Blank text gives the none-data message, and unparsable text gives some error. Neither
        // adds a node.
        assertEquals(app.getString(R.string.toast_none_data), import("  ").error)
        assertTrue(import("not a link").error != null)
        assertEquals(7, configs.servers.size)
    }

    /**
     * Only a and b are proxy nodes here. b chains through a with "detour", and the update below
     * expects it to be skipped.
     */
    private val singBox = """{"outbounds":[
        {"type":"selector","tag":"proxy","outbounds":["a","b"]},
        {"type":"urltest","tag":"auto","outbounds":["a","b"],"url":"https://cp.test/generate_204"},
        {"type":"shadowsocks","tag":"a","server":"10.0.0.1","server_port":8388,"method":"aes-128-gcm","password":"p"},
        {"type":"trojan","tag":"b","server":"10.0.0.2","server_port":443,"password":"p","detour":"a"},
        {"type":"direct","tag":"direct"}]}"""

    /**
     * Shares a with the sing-box body and adds c, which the sing-box body lacks.
     */
    private val clash = """
        proxies:
          - {name: a, type: ss, server: 10.0.0.1, port: 8388, cipher: aes-128-gcm, password: p}
          - {name: c, type: trojan, server: 10.0.0.3, port: 443, password: p}
    """.trimIndent()

    /**
     * Chooses the reply by path and User-Agent. "/sb" sends the Clash body to an agent that
     * contains "clash", and otherwise sends the sing-box body with a usage header. "/list" returns
     * 404 to any agent that contains "sing-box", so its nodes reach the store only under another
     * agent.
     */
    private fun serve(bodies: Map<String, String>): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val agent = ex.requestHeaders.getFirst("User-Agent").orEmpty()
            val path = ex.requestURI.path
            val body = when {
                path == "/sb" && "clash" in agent -> clash
                path == "/sb" -> singBox.also {
                    ex.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=3; expire=4")
                }
                // Served only to the fallback agent, which names no core.
                path == "/list" && "sing-box" in agent -> null
                else -> bodies[path]
            }
            val bytes = body?.toByteArray()
            // A missing body gives a 404, and length -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
            // Closing the exchange ends the response, so the client is not left waiting.
            ex.close()
        }
        http.start()
        server = http
        // The base URL with no path. The tests append "/sb", "/list" and so on.
        return "http://127.0.0.1:${http.address.port}"
    }

    @Test
    fun updatesSubscriptionsKeepingGuids() {
        val bodies = mutableMapOf("/list" to b64("socks://9.9.9.1:1080#one\nsocks://9.9.9.2:1080#two"))
        val base = serve(bodies)
        val merged = import("$base/sb").subscriptionId!!
        val list = import("$base/list").subscriptionId!!

        val first = update()
        // Both groups change on the first fetch. The total of 4 counts a, c, one and two.
        assertEquals(2, first.updated)
        assertEquals(setOf(merged, list), first.changedGroups)
        assertTrue(first.failed.isEmpty())
        // The sing-box outbounds, less the chained one, plus the Clash proxy it lacks.
        assertEquals(listOf("a", "c"), AngConfigManager.serversInGroup(merged).map { it.remarks })
        assertEquals(listOf("b"), first.skipped.map { it.name })
        assertEquals(4, first.total)
        AngConfigManager.findSub(merged)!!.let {
            // The usage comes from the subscription-userinfo header, which gives upload=1,
            // download=2, total=3 and expire=4.
            assertEquals(SubUsage(1, 2, 3, 4), it.usage)
            // Taken from the urltest outbound's url.
            assertEquals("https://cp.test/generate_204", it.urlTestUrl)
        }
        val guids = AngConfigManager.serversInGroup(list).map { it.guid }
        assertEquals(2, guids.size)

        val second = update()
        // Bodies that have not changed give 0 updated and 2 unchanged groups.
        assertEquals(0, second.updated)
        assertEquals(2, second.unchanged)

        // Only the changed node gets a new guid.
        bodies["/list"] = b64("socks://9.9.9.1:1080#one\nsocks://9.9.9.3:1080#three")
        assertEquals(1, update(list).updated)
        val now = AngConfigManager.serversInGroup(list)
        assertEquals(listOf("one", "three"), now.map { it.remarks })
        // "one" is unchanged and keeps its guid. "three" replaces "two" and gets a new one.
        assertEquals(guids[0], now[0].guid)
        assertNotEquals(guids[1], now[1].guid)

        // A 404 and content without a usable node fail, and leave the nodes as they were.
        bodies["/bad"] = b64("vless://x@9.9.9.4:443#four")
        import("$base/missing")
        import("$base/bad")
        // "/missing" gets a 404, and "/bad" has only a vless line, so it has no usable node. Both
        // are reported as failed, in import order, while the two earlier groups count as unchanged
        // and the store keeps its 4 nodes.
        val failed = update()
        assertEquals(2, failed.unchanged)
        assertEquals(listOf(app.getString(R.string.sub_error_http_status, 404), app.getString(R.string.sub_error_no_nodes)),
            failed.failed.map { it.reason })
        assertEquals(listOf("four"), failed.skipped.map { it.name })
        assertEquals(4, configs.servers.size)

        // The stored file reads back as the same list.
        val before = configs
        AngConfigManager.reload()
        // reload reads the stored file into a new object, which must equal the one before it.
        assertTrue(before !== configs)
        assertEquals(before, configs)
    }

    /**
     * configType is the 2.x integer type code that the migration maps. Only guid, type, remarks,
     * subid and requestHost vary between nodes.
     */
    private fun legacyNode(guid: String, type: Int, remarks: String, subid: String = "", host: String = "") =
        """{"guid":"$guid","configType":$type,"remarks":"$remarks","subid":"$subid","address":"11.0.0.1",""" +
            """"port":443,"id":"b831381d-6324-4d53-ad4f-8cda48b30811","alterId":0,"security":"aes-128-gcm",""" +
            """"network":"tcp","headerType":"none","requestHost":"$host","path":"","streamSecurity":""}"""

    @Test
    fun migrates2xDataOnce() {
        val json = """{"index":3,"subItem":[{"id":"s1","remarks":"Sub","url":"https://s.test/1"},
            {"id":"ONE_CLICK_PLUS_SUB_ID","remarks":"Plus","url":"https://plus.test"}],"vmess":[
            ${legacyNode("g1", 1, "vm", "s1")}, ${legacyNode("g2", 3, "ss")}, ${legacyNode("g3", 4, "sk")},
            ${legacyNode("g4", 6, "tj", host = "t.test")}, ${legacyNode("g5", 2, "custom")},
            ${legacyNode("g6", 1, "plus", "ONE_CLICK_PLUS_SUB_ID")}, ${legacyNode("g7", 5, "vless")}]}"""
        // The 2.x data sits under the "ang_config" preference. The allow-insecure preference is
        // set so that it reaches the migrated TLS settings.
        app.defaultDPreference.setPrefString("ang_config", json)
        app.defaultDPreference.setPrefBoolean("pref_allow_insecure", true)
        assertTrue(AngConfigManager.hasLegacyData())

        val result = await<LegacyMigrationResult> { AngConfigManager.migrateLegacy(it) }
        // 4 nodes and 1 subscription are kept. The Plus subscription is dropped along with its
        // node, and the skipped list names each dropped node and its reason in the stored order.
        assertEquals(4, result.servers)
        assertEquals(1, result.subscriptions)
        assertEquals(
            listOf("custom" to R.string.legacy_skip_custom, "plus" to R.string.legacy_skip_oneclick_plus,
                "vless" to R.string.legacy_skip_unknown).map { SkippedNode(it.first, app.getString(it.second)) },
            result.skipped
        )
        // The migrated nodes keep their 2.x guids and their order.
        assertEquals(listOf("g1", "g2", "g3", "g4"), configs.servers.map { it.guid })
        assertEquals(listOf("vm"), AngConfigManager.serversInGroup("s1").map { it.remarks })
        assertEquals(listOf(EConfigType.VMESS, EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.TROJAN),
            configs.servers.map { AngConfigManager.typeOf(it) })
        // The 2.x security field becomes the Shadowsocks method.
        assertEquals("aes-128-gcm", outbound("g2")["method"].asString)
        outbound("g4")["tls"].asJsonObject.let {
            // requestHost becomes the TLS server name, and insecure follows the preference set
            // above.
            assertEquals("t.test", it["server_name"].asString)
            assertTrue(it["insecure"].asBoolean)
        }
        // 2.x's index pointed at the Trojan node.
        assertEquals("g4", configs.selected)
        // The empty group id names the manual group.
        assertEquals("", configs.selectedGroup)

        // After migration the legacy data is gone, so a second migration is not offered.
        assertFalse(AngConfigManager.hasLegacyData())
    }
}

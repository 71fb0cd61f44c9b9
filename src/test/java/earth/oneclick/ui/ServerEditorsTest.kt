/*
 * The node editors as a person uses them: type the fields, press save, reopen the node from its
 * guid, change it, delete it through the menu and its confirmation.
 */
package earth.oneclick.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Spinner
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.dto.EConfigType
import earth.oneclick.util.AngConfigManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerEditorsTest {
    private val app get() = AngApplication.CONTEXT
    /**
     * Read again on each access, so it reflects the saves and deletes made during the test.
     */
    private val servers get() = AngConfigManager.configs.servers

    /**
     * Launches an editor with a "guid" extra: the tests leave it null for a new node and pass a
     * stored guid to reopen that node.
     */
    private fun <A : Activity> open(cls: Class<A>, guid: String? = null): A =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra("guid", guid)).setup().get()

    /**
     * Deleting goes through the del_config menu item and then the confirmation dialog's positive
     * button; both helpers idle the main looper after acting.
     */
    private fun Activity.delete() {
        tapMenu(R.id.del_config)
        answerDialog()
    }

    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)

    /** One form editor: its own fields typed in and read back, its toasts, the node type. */
    private class Form(
        val cls: Class<out BaseServerActivity>, val type: EConfigType, val address: Int, val port: Int,
        val fill: Activity.() -> Unit, val shownAgain: List<String> = emptyList(),
        val shown: Activity.() -> List<Any> = { emptyList() },
    )

    /**
     * For each editor, address and port are the string ids its toast shows when that field is
     * refused, fill types the editor's own fields, and shown reads back values that must equal
     * shownAgain after reopening; the SOCKS form adds no fields, so both lists stay empty.
     */
    private val forms = listOf(
        Form(ServerActivity::class.java, EConfigType.VMESS, R.string.server_lab_address, R.string.server_lab_port, {
            typeIn(R.id.et_id, "b831381d-6324-4d53-ad4f-8cda48b30811")
            typeIn(R.id.et_path, "/ws")
            // Spinner selections are by index: after reopening, network index 2 must read "ws" and
            // stream security index 1 must read "tls".
            spinner(R.id.sp_network).setSelection(2)
            spinner(R.id.sp_stream_security).setSelection(1)
        }, listOf("ws", "tls", "/ws"), { listOf(spinner(R.id.sp_network).selectedItem, spinner(R.id.sp_stream_security).selectedItem, textOf(R.id.et_path)) }),
        Form(Server3Activity::class.java, EConfigType.SHADOWSOCKS, R.string.server_lab_address3, R.string.server_lab_port3, {
            typeIn(R.id.et_id, "secret")
            // Security index 2 must come back as chacha20-ietf-poly1305 when the node is reopened.
            spinner(R.id.sp_security).setSelection(2)
        }, listOf("chacha20-ietf-poly1305", "secret"), { listOf(spinner(R.id.sp_security).selectedItem, textOf(R.id.et_id)) }),
        Form(Server4Activity::class.java, EConfigType.SOCKS, R.string.server_lab_address3, R.string.server_lab_port3, {}),
        Form(ServerTrojanActivity::class.java, EConfigType.TROJAN, R.string.server_lab_address3, R.string.server_lab_port3, {
            typeIn(R.id.et_id, "pw")
            typeIn(R.id.et_request_host, "sni.test")
        }, listOf("sni.test"), { listOf(textOf(R.id.et_request_host)) }),
    )

    @Test
    fun eachFormEditorCreatesRefusesReopensChangesAndDeletes() {
        // Each form runs the whole cycle and ends by deleting its node, so the next form starts
        // with no servers and servers.single() finds only its own node.
        for (form in forms) {
            val name = form.cls.simpleName
            // fill runs once before the refusal loop, which only overwrites remarks, address and
            // port.
            val editor = open(form.cls).apply(form.fill)
            // Each refused field names itself in the toast and leaves the form open.
            for ((fields, toast) in listOf(
                listOf("", "5.5.5.5", "8443") to R.string.server_lab_remarks,
                listOf(name, " ", "8443") to form.address,
                listOf(name, "5.5.5.5", "0") to form.port,
            )) {
                // zip pairs the three field ids with the three texts in order; each case breaks
                // one field (blank remarks, a space as address, port 0) and keeps the other two
                // valid.
                listOf(R.id.et_remarks, R.id.et_address, R.id.et_port).zip(fields).forEach { (id, text) -> editor.typeIn(id, text) }
                editor.tapMenu(R.id.save_config)
                // name is the assertion message, so a failure names the editor that broke.
                assertEquals(name, app.getString(toast), ShadowToast.getTextOfLatestToast())
                assertFalse(name, editor.isFinishing)
            }
            editor.typeIn(R.id.et_port, "8443")
            editor.tapMenu(R.id.save_config)
            assertTrue(name, editor.isFinishing)
            val guid = servers.single { it.remarks == name }.guid
            // servers.single() also asserts that the save created exactly one node.
            assertEquals(name, form.type, AngConfigManager.typeOf(servers.single()))

            // Reopened, the form shows the node; saved unchanged it keeps the very connection.
            val again = open(form.cls, guid)
            // Reopened by guid, the common fields must show exactly the saved values.
            assertEquals(listOf(name, "5.5.5.5", "8443"), listOf(R.id.et_remarks, R.id.et_address, R.id.et_port).map { again.textOf(it) })
            assertEquals(name, form.shownAgain, form.shown(again))
            // Snapshot of the stored node JSON; saving without edits has to leave it equal.
            val stored = servers.single().node
            again.tapMenu(R.id.save_config)
            assertEquals(name, stored, servers.single().node)
            // A changed port must reach the stored node as outbound.server_port.
            open(form.cls, guid).apply { typeIn(R.id.et_port, "9443") }.tapMenu(R.id.save_config)
            assertEquals(name, 9443, servers.single().node["outbound"].asJsonObject["server_port"].asInt)

            // After the confirmed delete, findServer returns null for that guid.
            open(form.cls, guid).delete()
            assertNull(name, AngConfigManager.findServer(guid))
        }
    }

    @Test
    fun customJsonNodeIsSavedAndReopened() {
        // Server2Activity edits raw JSON; "[]" parses as an array, not an object, and the save is
        // refused with the malformed-JSON toast.
        val editor = open(Server2Activity::class.java)
        editor.typeIn(R.id.et_remarks, "json")
        editor.typeIn(R.id.tv_content, "[]")
        editor.tapMenu(R.id.save_config)
        assertEquals(app.getString(R.string.toast_malformed_josn), ShadowToast.getTextOfLatestToast())
        // An object with type, tag, server and server_port is accepted.
        editor.typeIn(R.id.tv_content, """{"type":"socks","tag":"j","server":"7.7.7.7","server_port":1080}""")
        editor.tapMenu(R.id.save_config)
        val node = servers.single()
        // The node is stored as custom with the typed remarks.
        assertEquals(true to "json", node.custom to node.remarks)

        val again = open(Server2Activity::class.java, node.guid)
        assertEquals("json", again.textOf(R.id.et_remarks))
        // Reopened, the content view shows the stored JSON, so the server address appears in it.
        assertTrue(again.textOf(R.id.tv_content), again.textOf(R.id.tv_content).contains("\"7.7.7.7\""))
    }

    @Test
    fun changingTheRunningNodeRestartsTheServiceRenamingDoesNotAndDeletingTheLastStopsIt() {
        // Collects the "key" extra of each service broadcast the app sends, so the list shows
        // whether an edit restarted or stopped the service, and in what order.
        val sent = ArrayList<Int>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { sent.add(i.getIntExtra("key", 0)) }
        }, IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE), Context.RECEIVER_NOT_EXPORTED)
        // The node is stored directly through AngConfigManager, so no editor broadcast happens
        // before the checks.
        AngConfigManager.saveServer("", "s", Core.parseLink("socks://8.8.8.8:1080#s"))
        val guid = servers.single().guid
        // Marks the service as running so edits trigger service messages; the @After method clears
        // it.
        AngConfigManager.isRunning = true
        // Renaming alone changes no connection setting, so no broadcast is sent.
        open(Server4Activity::class.java, guid).apply { typeIn(R.id.et_remarks, "renamed") }.tapMenu(R.id.save_config)
        assertEquals("renamed" to emptyList<Int>(), servers.single().remarks to sent)
        // Changing the port changes the connection, so exactly one restart message is sent.
        open(Server4Activity::class.java, guid).apply { typeIn(R.id.et_port, "1081") }.tapMenu(R.id.save_config)
        assertEquals(listOf(AppConfig.MSG_STATE_RESTART), sent)
        // Deleting the only node sends stop after the earlier restart.
        open(Server4Activity::class.java, guid).delete()
        assertEquals(listOf(AppConfig.MSG_STATE_RESTART, AppConfig.MSG_STATE_STOP), sent)
    }

    @After
    fun stopped() {
        // isRunning is global state on AngConfigManager; clearing it after each test keeps one
        // test's flag from reaching the next.
        AngConfigManager.isRunning = false
    }
}

/*
 * The node editors as a person uses them: type the fields, press save, reopen the node from its
 * guid, change it, delete it through the menu and its confirmation.
 */
package earth.oneclick.ui

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.dto.EConfigType
import earth.oneclick.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerEditorsTest {
    private val configs get() = AngConfigManager.configs

    private fun <A : Activity> open(cls: Class<A>, guid: String? = null): A =
        Robolectric.buildActivity(cls, Intent(AngApplication.CONTEXT, cls).putExtra("guid", guid))
            .setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<EditText>(id).text.toString()

    private fun Activity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.delete() {
        menu(R.id.del_config)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** One form editor: its fields typed in, its toasts, and the type of node it makes. */
    private class Form(
        val cls: Class<out BaseServerActivity>, val type: EConfigType,
        val address: Int, val port: Int, val fill: Activity.() -> Unit, val check: Activity.() -> Unit = {},
    )

    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id).selectedItem

    private val forms = listOf(
        Form(ServerActivity::class.java, EConfigType.VMESS, R.string.server_lab_address, R.string.server_lab_port, {
            type(R.id.et_id, "b831381d-6324-4d53-ad4f-8cda48b30811")
            type(R.id.et_request_host, "h.test")
            type(R.id.et_path, "/ws")
            findViewById<Spinner>(R.id.sp_network).setSelection(2) // ws
            findViewById<Spinner>(R.id.sp_stream_security).setSelection(1) // tls
        }, {
            assertEquals(listOf("ws", "tls", "/ws"), listOf(spinner(R.id.sp_network), spinner(R.id.sp_stream_security), text(R.id.et_path)))
        }),
        Form(Server3Activity::class.java, EConfigType.SHADOWSOCKS, R.string.server_lab_address3, R.string.server_lab_port3, {
            type(R.id.et_id, "secret")
            findViewById<Spinner>(R.id.sp_security).setSelection(2)
        }, {
            assertEquals(listOf("chacha20-ietf-poly1305", "secret"), listOf(spinner(R.id.sp_security), text(R.id.et_id)))
        }),
        Form(Server4Activity::class.java, EConfigType.SOCKS, R.string.server_lab_address3, R.string.server_lab_port3, {}),
        Form(ServerTrojanActivity::class.java, EConfigType.TROJAN, R.string.server_lab_address3, R.string.server_lab_port3, {
            type(R.id.et_id, "pw")
            type(R.id.et_request_host, "sni.test")
        }, { assertEquals("sni.test", text(R.id.et_request_host)) }),
    )

    @Test
    fun eachFormEditorCreatesRefusesReopensChangesAndDeletes() {
        val app = AngApplication.CONTEXT
        for (form in forms) {
            val name = form.cls.simpleName
            val editor = open(form.cls)
            form.fill(editor)
            // Each refused field names itself in the toast and leaves the form open.
            val refusals = listOf(
                Triple("", "5.5.5.5", "8443") to R.string.server_lab_remarks,
                Triple(name, " ", "8443") to form.address,
                Triple(name, "5.5.5.5", "0") to form.port,
            )
            for ((fields, toast) in refusals) {
                editor.type(R.id.et_remarks, fields.first)
                editor.type(R.id.et_address, fields.second)
                editor.type(R.id.et_port, fields.third)
                editor.menu(R.id.save_config)
                assertEquals(name, app.getString(toast), ShadowToast.getTextOfLatestToast())
                assertFalse(name, editor.isFinishing)
            }
            editor.type(R.id.et_port, "8443")
            editor.menu(R.id.save_config)
            assertTrue(name, editor.isFinishing)
            val node = configs.servers.single { it.remarks == name }
            assertEquals(name, form.type, AngConfigManager.typeOf(node))

            // Reopened, the form shows the node.
            val again = open(form.cls, node.guid)
            assertEquals(name, again.text(R.id.et_remarks))
            assertEquals("5.5.5.5", again.text(R.id.et_address))
            assertEquals("8443", again.text(R.id.et_port))
            form.check(again)
            // Saved unchanged, the node keeps its very connection; a new port changes it.
            val stored = AngConfigManager.findServer(node.guid)!!.node
            again.menu(R.id.save_config)
            assertEquals(name, stored, AngConfigManager.findServer(node.guid)!!.node)
            open(form.cls, node.guid).apply {
                type(R.id.et_port, "9443")
                menu(R.id.save_config)
            }
            val outbound = AngConfigManager.findServer(node.guid)!!.node["outbound"].asJsonObject
            assertEquals(name, 9443, outbound["server_port"].asInt)

            open(form.cls, node.guid).delete()
            assertNull(name, AngConfigManager.findServer(node.guid))
        }
        assertEquals(0, configs.servers.size)
    }

    @Test
    fun customJsonNodeIsSavedAndReopened() {
        val editor = open(Server2Activity::class.java)
        editor.type(R.id.et_remarks, "json")
        editor.type(R.id.tv_content, "[]")
        editor.menu(R.id.save_config)
        assertEquals(AngApplication.CONTEXT.getString(R.string.toast_malformed_josn), ShadowToast.getTextOfLatestToast())
        editor.type(R.id.tv_content, """{"type":"socks","tag":"j","server":"7.7.7.7","server_port":1080}""")
        editor.menu(R.id.save_config)
        val node = configs.servers.single()
        assertTrue(node.custom)
        assertEquals("json", node.remarks)

        val again = open(Server2Activity::class.java, node.guid)
        assertEquals("json", again.text(R.id.et_remarks))
        assertTrue(again.text(R.id.tv_content), again.text(R.id.tv_content).contains("\"7.7.7.7\""))
    }

    @Test
    fun changingTheRunningNodeRestartsTheServiceButRenamingDoesNot() {
        val sent = ArrayList<Int>()
        val app = AngApplication.CONTEXT
        val filter = IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE)
        app.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, i: Intent) { sent.add(i.getIntExtra("key", 0)) }
        }, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        val editor = open(Server4Activity::class.java)
        editor.type(R.id.et_remarks, "s")
        editor.type(R.id.et_address, "8.8.8.8")
        editor.type(R.id.et_port, "1080")
        editor.menu(R.id.save_config)
        val guid = configs.servers.single().guid
        AngConfigManager.isRunning = true

        open(Server4Activity::class.java, guid).apply { type(R.id.et_remarks, "renamed") }.menu(R.id.save_config)
        assertEquals("renamed", AngConfigManager.findServer(guid)!!.remarks)
        assertEquals(emptyList<Int>(), sent)

        open(Server4Activity::class.java, guid).apply { type(R.id.et_port, "1081") }.menu(R.id.save_config)
        assertEquals(listOf(AppConfig.MSG_STATE_RESTART), sent)

        // Deleting the only node of the running group leaves nothing to run: the service stops.
        open(Server4Activity::class.java, guid).delete()
        assertEquals(listOf(AppConfig.MSG_STATE_RESTART, AppConfig.MSG_STATE_STOP), sent)
        AngConfigManager.isRunning = false
    }
}

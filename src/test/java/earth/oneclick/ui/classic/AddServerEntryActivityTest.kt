/*
 * The classic add screen: import from the clipboard, the manual forms, and the way to
 * subscriptions.
 */
package earth.oneclick.ui.classic

import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.ui.AddServerEntryActivity
import earth.oneclick.ui.Server3Activity
import earth.oneclick.ui.Server4Activity
import earth.oneclick.ui.ServerActivity
import earth.oneclick.ui.ServerListActivity
import earth.oneclick.ui.ServerTrojanActivity
import earth.oneclick.ui.SubEditActivity
import earth.oneclick.ui.SubSettingActivity
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddServerEntryActivityTest {

    private fun open() = Robolectric.buildActivity(AddServerEntryActivity::class.java).setup().get()

    @Test
    fun importsFromClipboardOpensEachFormAndSubscriptions() {
        val screen = open()

        // Text that holds no node is refused and the screen stays.
        Utils.setClipboard(AngApplication.CONTEXT, "not a node")
        screen.tap(R.id.add_server_by_config)
        latestDialog().tap(R.id.import_clipboard)
        waitFor { true }
        assertNull(screen.nextStarted())
        assertFalse(screen.isFinishing)

        // A link is imported and the list opens in place of this screen.
        Utils.setClipboard(AngApplication.CONTEXT, vmess("Clip", 443))
        screen.tap(R.id.add_server_by_config)
        latestDialog().tap(R.id.import_clipboard)
        waitFor("import") { AngConfigManager.configs.servers.isNotEmpty() && screen.isFinishing }
        assertEquals("Clip", AngConfigManager.configs.servers.single().remarks)
        assertEquals(ServerListActivity::class.java.name, screen.nextStarted()!!.component!!.className)

        val forms = mapOf(
            R.id.import_manually_vmess to ServerActivity::class.java,
            R.id.import_manually_ss to Server3Activity::class.java,
            R.id.import_manually_socks to Server4Activity::class.java,
            R.id.import_manually_trojan to ServerTrojanActivity::class.java,
        )
        val again = open()
        for ((id, form) in forms) {
            again.tap(R.id.add_server_by_config)
            val sheet = latestDialog()
            sheet.tap(id)
            assertEquals(form.name, again.nextStarted()!!.component!!.className)
            assertFalse(sheet.isShowing)
        }

        // With no subscription yet the editor opens for a new one; with one, the list does.
        again.tap(R.id.add_server_by_sub)
        val editor = again.nextStarted()!!
        assertEquals(SubEditActivity::class.java.name, editor.component!!.className)
        assertEquals(-1, editor.getIntExtra("position", 0))
        assertTrue(again.isFinishing)
        AngConfigManager.addSubItem(SubItemBean(remarks = "S", url = "https://s.example/sub"), -1)
        val third = open()
        third.tap(R.id.add_server_by_sub)
        assertEquals(SubSettingActivity::class.java.name, third.nextStarted()!!.component!!.className)
    }
}

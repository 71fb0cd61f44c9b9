/*
 * The subscription editor as a person uses it: a blank form adds, a form opened at a position
 * renames, and the menu deletes the item with its nodes; both return RESULT_OK to the launcher.
 */
package earth.oneclick.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubEditActivityTest {
    private val app get() = AngApplication.CONTEXT
    private val subs get() = AngConfigManager.configs.subItem

    private fun open(position: Int? = null): SubEditActivity {
        val intent = Intent(app, SubEditActivity::class.java)
        position?.let { intent.putExtra("position", it) }
        return Robolectric.buildActivity(SubEditActivity::class.java, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun subscriptionIsAddedRenamedAndDeleted() {
        val add = open()
        add.type(R.id.et_remarks, " ")
        add.type(R.id.et_url, "https://sub.test/a")
        add.menu(R.id.save_config)
        assertEquals(app.getString(R.string.sub_setting_remarks), ShadowToast.getTextOfLatestToast())
        add.type(R.id.et_remarks, "Mine")
        add.type(R.id.et_url, "ftp://sub.test/a")
        add.menu(R.id.save_config)
        assertEquals(app.getString(R.string.sub_setting_url), ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        add.type(R.id.et_url, "https://sub.test/a")
        add.menu(R.id.save_config)
        assertTrue(add.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val id = subs.single().id
        assertEquals("Mine", subs.single().remarks)

        // Renamed at its position, it keeps its id, so its nodes stay in its group.
        val edit = open(0)
        assertEquals("https://sub.test/a", edit.findViewById<EditText>(R.id.et_url).text.toString())
        assertFalse(edit.findViewById<android.view.View>(R.id.provider_info_wrapper).isVisible)
        edit.type(R.id.et_remarks, "Renamed")
        edit.menu(R.id.save_config)
        assertEquals(listOf("Renamed" to id), subs.map { it.remarks to it.id })

        val del = open(0)
        del.menu(R.id.del_config)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(del.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(del).resultCode)
        assertTrue(subs.isEmpty())
    }

    @Test
    fun providerCardShowsForAWebsiteOrIconAndOpensTheWebsite() {
        AngConfigManager.addSubItem(SubItemBean(remarks = "P", url = "https://p.test/s", webSite = "https://p.test/"), -1)
        AngConfigManager.addSubItem(SubItemBean(remarks = "Q", url = "https://q.test/s", icon = "https://q.test/i.png"), -1)
        val p = open(0)
        val card = p.findViewById<android.view.View>(R.id.provider_info_wrapper)
        assertTrue(card.isVisible)
        card.performClick()
        val opened = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://p.test/", opened.dataString)
        assertTrue(open(1).findViewById<android.view.View>(R.id.provider_info_wrapper).isVisible)
    }
}

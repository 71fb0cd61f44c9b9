/*
 * The subscription editor as a person uses it: a blank form adds, a form opened at a position
 * renames, and the menu deletes the item; each returns RESULT_OK to the screen that launched it.
 */
package earth.oneclick.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.view.isVisible
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubEditActivityTest {
    private val app get() = AngApplication.CONTEXT
    /**
     * Read again on each access, so it reflects each save and delete.
     */
    private val subs get() = AngConfigManager.configs.subItem

    /**
     * The "position" extra is set only when given; without it the editor adds a new subscription.
     */
    private fun open(position: Int? = null): SubEditActivity {
        val intent = Intent(app, SubEditActivity::class.java)
        position?.let { intent.putExtra("position", it) }
        return Robolectric.buildActivity(SubEditActivity::class.java, intent).setup().get()
    }

    @Test
    fun subscriptionIsAddedRenamedAndDeleted() {
        val add = open()
        // Whitespace-only remarks are refused first, then a valid name with an ftp URL is refused
        // for the URL.
        for ((fields, toast) in listOf(
            (" " to "https://sub.test/a") to R.string.sub_setting_remarks,
            ("Mine" to "ftp://sub.test/a") to R.string.sub_setting_url,
        )) {
            add.typeIn(R.id.et_remarks, fields.first)
            add.typeIn(R.id.et_url, fields.second)
            add.tapMenu(R.id.save_config)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
            assertFalse(add.isFinishing)
        }
        // Remarks are still "Mine" from the last refused case, so only the URL needs changing.
        add.typeIn(R.id.et_url, "https://sub.test/a")
        add.tapMenu(R.id.save_config)
        // Finishing with RESULT_OK tells the launching screen that something changed.
        assertEquals(true to Activity.RESULT_OK, add.isFinishing to shadowOf(add).resultCode)
        val id = subs.single().id
        assertEquals("Mine", subs.single().remarks)

        // Renamed at its position, it keeps its id, so its nodes stay in its group, and its content.
        subs[0].contentHash = "h"
        subs[0].usage = AngConfig.SubUsage(total = 1)
        val edit = open(0)
        assertEquals("https://sub.test/a", edit.textOf(R.id.et_url))
        // The provider card stays hidden for a subscription with no website or icon.
        assertFalse(edit.findViewById<View>(R.id.provider_info_wrapper).isVisible)
        edit.typeIn(R.id.et_remarks, "Renamed")
        edit.tapMenu(R.id.save_config)
        // Renaming keeps the id and the contentHash.
        assertEquals(listOf(Triple("Renamed", id, "h")), subs.map { Triple(it.remarks, it.id, it.contentHash) })
        // A new URL drops the old content, so the return fetches it.
        val moved = open(0)
        moved.typeIn(R.id.et_url, "https://sub.test/b")
        moved.tapMenu(R.id.save_config)
        // A new URL resets contentHash to "" and usage to null but keeps the id.
        assertEquals(listOf(Triple(id, "", null)), subs.map { Triple(it.id, it.contentHash, it.usage) })

        val del = open(0)
        del.tapMenu(R.id.del_config)
        // Confirming the dialog deletes the subscription and finishes the editor.
        answerDialog()
        assertEquals(true to Activity.RESULT_OK, del.isFinishing to shadowOf(del).resultCode)
        assertTrue(subs.isEmpty())
    }

    @Test
    fun providerCardShowsForAWebsiteOrIconAndOpensTheWebsite() {
        // P, with a website, is at position 0 and Q, with only an icon, at 1, as the opens below
        // rely on.
        AngConfigManager.addSubItem(SubItemBean(remarks = "P", url = "https://p.test/s", webSite = "https://p.test/"), -1)
        AngConfigManager.addSubItem(SubItemBean(remarks = "Q", url = "https://q.test/s", icon = "https://q.test/i.png"), -1)
        val p = open(0)
        val card = p.findViewById<View>(R.id.provider_info_wrapper)
        assertTrue(card.isVisible)
        // Clicking the card opens the website with ACTION_VIEW.
        card.performClick()
        val opened = shadowOf(p).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://p.test/", opened.action to opened.dataString)
        // An icon alone is enough to show the card.
        assertTrue(open(1).findViewById<View>(R.id.provider_info_wrapper).isVisible)
    }
}

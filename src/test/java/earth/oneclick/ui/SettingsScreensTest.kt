/*
 * The screens the Settings tab opens, as the app runs them: per-app proxy, a custom routing list
 * with its editor, and the logs.
 */
package earth.oneclick.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.databinding.ItemRecyclerBypassListBinding
import earth.oneclick.util.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    private val app get() = AngApplication.CONTEXT

    /** Runs the main looper until cond holds (work off the main thread included). */
    private fun waitFor(cond: () -> Boolean) {
        // Ten-second budget; the looper is idled before the first check, so a condition met by
        // pending main-thread work needs no sleep.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // The deadline is checked only after an idle and a test of cond, so the last pass
            // still counts.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * Registers a package with this label in Robolectric's package manager, so the per-app screen
     * lists it like an installed app.
     */
    private fun install(pkg: String, label: String) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    }

    /**
     * Measures and lays the list out at 1080 by 1920 so the RecyclerView creates views for its
     * visible rows, then binds each child to the row binding to read its name, package and
     * checkbox.
     */
    private fun rows(list: RecyclerView): List<ItemRecyclerBypassListBinding> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { ItemRecyclerBypassListBinding.bind(list.getChildAt(it)) }
    }

    @Test
    fun perAppScreenListsFiltersAndSavesTheChoice() {
        // Installed as Maps then Chat, but listed as Chat then Maps, so the order checked is by
        // label.
        install("com.example.maps", "Maps")
        install("org.example.chat", "Chat")
        val activity = Robolectric.buildActivity(PerAppProxyActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The app list loads off the main thread; an adapter with items marks it loaded.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(listOf("Chat", "Maps"), rows(list).map { it.name.text.toString() })

        // The search "MAPS" still matches the label "Maps", so the case of the letters does not
        // matter and one row is left.
        activity.findViewById<EditText>(R.id.et_search).setText("MAPS")
        val maps = rows(list).single()
        assertEquals("com.example.maps", maps.packageName.text.toString())
        // Clicking the row checks its box, as the next assertion confirms.
        maps.root.performClick()
        activity.findViewById<View>(R.id.container_per_app_proxy).performClick()
        assertTrue(rows(list).single().checkBox.isChecked)

        // The saved core settings include the chosen package followed by the app's own package,
        // and exclude none.
        val settings = PreferenceUtils.coreSettings(app)
        assertEquals(listOf("com.example.maps", app.packageName), settings.includePackage)
        assertEquals(emptyList<String>(), settings.excludePackage)
    }

    /** Opens the editor the list screen asked for, types text (if any) and picks a menu item. */
    private fun editRule(from: CustomRoutingSettingActivity, text: String?, item: Int): CustomRoutingEditActivity {
        // The intent the list screen started last builds the editor, so the editor gets the extras
        // the list passed.
        val edit = Robolectric.buildActivity(CustomRoutingEditActivity::class.java,
            shadowOf(from).nextStartedActivity).setup().get()
        // A null text leaves the field as the editor filled it.
        text?.let { edit.findViewById<EditText>(R.id.et_remarks).setText(it) }
        shadowOf(edit).clickMenuItem(item)
        return edit
    }

    @Test
    fun rulesAreAddedEditedAndDeleted() {
        // The "tag" extra "proxy" selects the list; its rules are stored under
        // pref_v2ray_routing_agent, which rules reads.
        val controller = Robolectric.buildActivity(CustomRoutingSettingActivity::class.java,
            Intent(app, CustomRoutingSettingActivity::class.java).putExtra("tag", "proxy")).setup()
        val list = controller.get()
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Lays the recycler out again before taking its first child, so the row reflects the
        // current rule; clicking its wrapper opens the editor for that rule.
        val tapRow = {
            recycler.layout(0, 0, 1080, 1920)
            recycler.getChildAt(0).findViewById<View>(R.id.wrapper).performClick()
        }
        // Reads the stored rules again on each call.
        val rules = { PreferenceUtils.getCustomRouting("pref_v2ray_routing_agent") }

        // On an empty list, empty_button starts the editor for a new rule.
        list.findViewById<View>(R.id.empty_button).performClick()
        assertTrue(editRule(list, "example.com", R.id.save_config).isFinishing)
        assertEquals(listOf("example.com"), rules())

        // Editing the row replaces its rule: the list ends with only example.org.
        tapRow()
        editRule(list, "example.org", R.id.save_config)
        assertEquals(listOf("example.org"), rules())

        tapRow()
        // Opened for deletion without typing, the editor shows the stored rule before the
        // confirmation is answered.
        val edit = editRule(list, null, R.id.del_config)
        assertEquals("example.org", edit.findViewById<EditText>(R.id.et_remarks).text.toString())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the confirmation's work finish before the rules are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), rules())
        // With no rules left, the list shows its empty view.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty_wrapper).visibility)
        controller.destroy()
    }

    @Test
    fun logcatScreenShowsAndCopiesTheLog() {
        val activity = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
        // The log loads off the main thread; a hidden progress bar marks it loaded.
        waitFor { activity.binding.pbWaiting.visibility == View.GONE }
        // logcat's dump on a device; the JVM host has no logcat, and the reason shows instead.
        val shown = activity.binding.tvLogcat.text.toString()
        assertTrue(shown.isNotEmpty())
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.copy_all))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clipboard holds exactly the text shown.
        assertEquals(shown, clip.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())
    }
}

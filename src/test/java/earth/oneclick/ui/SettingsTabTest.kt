/*
 * The Settings tab as a user drives it inside HomeActivity: switches, the port dialog, the routing
 * lists it opens, the language choice, feedback and About.
 */
package earth.oneclick.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.util.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private val app get() = AngApplication.CONTEXT
    /**
     * Kept so tests can pause, resume and destroy Home, and so startHome can replace it after a
     * restart.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * By default Home opens on the SETTINGS tab through the "tab" extra; the language test passes
     * the restart intent instead.
     */
    private fun startHome(intent: Intent = Intent(app, HomeActivity::class.java).putExtra("tab", "SETTINGS")) {
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        idle()
    }

    /**
     * Idling after the click puts dialogs, toasts and started activities in place before the test
     * reads them.
     */
    private fun tap(id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Looked up again on each access, so it is always the dialog opened last.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Types [value] into the SOCKS port dialog and confirms it. */
    private fun enterPort(value: String) {
        tap(R.id.setting_socks_port)
        // The port dialog's EditText is found by walking its decor view; single() fails if there
        // is none or more than one.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** [view] and every view under it. */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } }
            ?: emptySequence())

    @Test
    fun proxyOnlySwitchAndSocksPortAreSaved() {
        startHome()
        // One tap turns the switch on from its default.
        tap(R.id.setting_proxy_only)
        assertTrue(PreferenceUtils.isProxyOnly)

        enterPort("1080")
        assertEquals("1080", PreferenceUtils.socksPort)
        // A refused port (80) and a non-number ("abc") both show the invalid-port toast and leave
        // the shown value and the saved port at 1080.
        for (bad in listOf("80", "abc")) {
            enterPort(bad)
            assertEquals(app.getString(R.string.toast_invalid_port), toast())
            assertEquals("1080", text(R.id.setting_socks_port_value))
        }
        assertEquals("1080", PreferenceUtils.socksPort)
    }

    @Test
    fun languageSwitchesToChineseAndBack() {
        startHome()
        // Choosing item 1 must show "设置" and item 0 "Settings"; each choice finishes Home and
        // starts it again.
        for ((choice, title) in listOf(1 to "设置", 0 to "Settings")) {
            tap(R.id.setting_language)
            dialog.listView.performItemClick(null, choice, choice.toLong())
            idle()
            // The restart intent is taken before the destroy and then starts a new Home, as the
            // system would.
            val next = shadowOf(home).nextStartedActivity
            assertTrue(home.isFinishing)
            controller.destroy()
            startHome(next)
            // The settings fragment is found by its tag; some TextView in it must read the
            // localized title.
            val tab = home.supportFragmentManager.findFragmentByTag("SETTINGS")!!.requireView()
            assertTrue(title, views(tab).filterIsInstance<TextView>().any { it.text.toString() == title })
        }
    }

    @Test
    fun routingRulesOpenedFromTheTabShowTheirCounts() {
        startHome()
        // For each row: open its list screen from the tab, add one rule through the editor, and
        // keep the list controller to destroy at the end.
        val lists = listOf(R.id.setting_custom_routing_proxy to "example.com",
            R.id.setting_custom_routing_direct to "10.0.0.0/8").map { (row, rule) ->
            tap(row)
            val list = Robolectric.buildActivity(CustomRoutingSettingActivity::class.java,
                shadowOf(home).nextStartedActivity).setup()
            list.get().findViewById<View>(R.id.empty_button).performClick()
            val edit = Robolectric.buildActivity(CustomRoutingEditActivity::class.java,
                shadowOf(list.get()).nextStartedActivity).setup().get()
            edit.findViewById<EditText>(R.id.et_remarks).setText(rule)
            shadowOf(edit).clickMenuItem(R.id.save_config)
            list
        }
        // Pausing and resuming Home before reading the counts, as when the user comes back from
        // the list screens.
        controller.pause().resume()
        idle()
        assertEquals("1", text(R.id.setting_custom_routing_proxy_value))
        assertEquals("1", text(R.id.setting_custom_routing_direct_value))
        // The direct row's rules are stored under pref_v2ray_routing_direct.
        assertEquals(listOf("10.0.0.0/8"), PreferenceUtils.getCustomRouting("pref_v2ray_routing_direct"))
        lists.forEach { it.destroy() }
    }

    @Test
    fun feedbackOffersTheAddressToCopyWithoutAMailApp() {
        // With checkActivities on, starting an activity that no app resolves throws, as on a
        // device without a mail app; feedback then shows the address in a dialog.
        shadowOf(app).checkActivities(true)
        startHome()
        tap(R.id.setting_feedback)
        val address = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The positive button copies the address to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(address, clip.getItemAt(0).text.toString())
        assertTrue(address, address.contains('@'))
        assertEquals(app.getString(R.string.toast_success), toast())
    }

    @Test
    fun aboutShowsTheVersionAndOnLongPressTheBuildAndCore() {
        startHome()
        // The row shows the version as "Version 3.0.0".
        assertEquals("Version 3.0.0", text(R.id.setting_about_value))
        tap(R.id.setting_about)
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val version = about.findViewById<TextView>(R.id.about_version)
        assertEquals("3.0.0", version.text.toString())
        // A long press adds a second line with the build number and core version.
        version.performLongClick()
        assertEquals("3.0.0\nBuild 31 · core 1.11.0-stub", version.text.toString())
    }
}

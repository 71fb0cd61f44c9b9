/*
 * Builds the settings screen, where each row either opens another screen, toggles a stored
 * preference or edits one in a dialog. Values are persisted through PreferenceUtils. When the
 * proxy service is running, some changes stop and restart it through restartProxy so that they
 * take effect. syncData reads AngConfigManager and PreferenceUtils back into the labels on every
 * resume and after a routing change, and it also caches the routing mode that routingModeOnClick
 * compares against. The options menu opens a donation sheet whose prices and purchases go through
 * Pay and the billing library.
 */
package earth.oneclick.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import earth.oneclick.R
import earth.oneclick.databinding.ActivitySimpleSettingsBinding
import earth.oneclick.dto.EConfigType
import earth.oneclick.extension.startActivity
import earth.oneclick.extension.toast
import earth.oneclick.model.auth.AuthEvent
import earth.oneclick.model.auth.UserInfoUpdateEvent
import earth.oneclick.pay.Pay
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.LanguageUtil
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.UIUtils
import earth.oneclick.util.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SimpleSettingsActivity : BaseActivity() {
    /**
     * Binds to the first child of the content view, so it can only be read after setContentView
     * has run.
     */
    internal val binding by lazy { ActivitySimpleSettingsBinding.bind(findViewById<ViewGroup>(android.R.id.content).getChildAt(0)) }
    /**
     * Cached copy of the stored routing mode, written only by syncData and read by
     * routingModeOnClick. Because it is lateinit, syncData must run before any routing option is
     * tapped; onResume guarantees this, since it always comes before user input.
     */
    private lateinit var routingMode: String

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate; without it EventBus would keep a reference to
        // the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_settings)
        // Registering here lets the two @Subscribe handlers below receive events for the whole
        // life of the activity, up to onDestroy.
        EventBus.getDefault().register(this)

        title = getString(R.string.title_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setting_servers.setOnClickListener {
            startActivity(ServerListActivity::class)
        }
        setting_subscriptions.setOnClickListener {
            startActivity(SubSettingActivity::class)
        }
        // Opens a bottom action sheet. Each option view carries its routing mode value in its tag,
        // which routingModeOnClick reads; cancel only dismisses.
        setting_routing_mode.setOnClickListener {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.layout_routing_mode)
            val window = dialog.window
            // Anchors the sheet at the bottom at full width, with a transparent window background
            // so that only the layout's own background shows.
            window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawableResource(R.color.transparent)
            window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
            dialog.findViewById<View>(R.id.routing_mode_auto).setOnClickListener {
                routingModeOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.routing_mode_global).setOnClickListener {
                routingModeOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.routing_mode_direct).setOnClickListener {
                routingModeOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.routing_mode_cancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
        setting_custom_routing_proxy.setOnClickListener {
            startActivity(Intent(this, CustomRoutingSettingActivity::class.java).putExtra("tag", "proxy"))
        }
        setting_custom_routing_direct.setOnClickListener {
            startActivity(Intent(this, CustomRoutingSettingActivity::class.java).putExtra("tag", "direct"))
        }
        // The initial state is set before the listener below is attached, so restoring it does not
        // write the preference back or restart the proxy.
        setting_allow_lan_connect_switch.isChecked = PreferenceUtils.getAllowLanConnect()
        // Tapping the whole row flips the switch, which fires the checked-change listener, so
        // persisting and restarting happen in one place.
        setting_allow_lan_connect.setOnClickListener {
            setting_allow_lan_connect_switch.isChecked = !setting_allow_lan_connect_switch.isChecked
        }
        setting_allow_lan_connect_switch.setOnCheckedChangeListener { _, isChecked ->
            PreferenceUtils.setAllowLanConnect(isChecked)
            // A running service reads this setting only at start, so it is restarted to apply the
            // change.
            if (AngConfigManager.isRunning) {
                restartProxy()
            }
        }
        setting_sock5_proxy_port_value.text = PreferenceUtils.socksPort
        setting_sock5_proxy_port.setOnClickListener {
            showEdit(setting_sock5_proxy_port_value.text.toString(), R.string.title_pref_socks_port) {
                // Entering the current value again skips both the write and the restart.
                if (setting_sock5_proxy_port_value.text.toString() != it) {
                    setting_sock5_proxy_port_value.text = it
                    PreferenceUtils.socksPort = it
                    // The local proxy listens on this port in proxy-only mode.
                    if (PreferenceUtils.isProxyOnly) {
                        restartProxy()
                    }
                }
            }
        }
        setting_http_proxy_port_value.text = PreferenceUtils.getHttpPort()
        setting_http_proxy_port.setOnClickListener {
            showEdit(setting_http_proxy_port_value.text.toString(), R.string.title_pref_http_port) {
                if (setting_http_proxy_port_value.text.toString() != it) {
                    setting_http_proxy_port_value.text = it
                    PreferenceUtils.setHttpPort(it)
                    // The HTTP port change restarts the proxy only when LAN connections are
                    // allowed; otherwise the new value is just stored.
                    if (PreferenceUtils.getAllowLanConnect()) {
                        restartProxy()
                    }
                }
            }
        }
        setting_logcat.setOnClickListener {
            startActivity(Intent(this, LogcatActivity::class.java))
        }
        // Same bottom-sheet pattern as the routing dialog; each language option's tag is handed to
        // languageOnClick.
        setting_language.setOnClickListener {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.layout_language)
            val window = dialog.window
            window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setBackgroundDrawableResource(R.color.transparent)
            window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
            dialog.findViewById<View>(R.id.language_auto).setOnClickListener {
                languageOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.language_zh_cn).setOnClickListener {
                languageOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.language_zh_tw).setOnClickListener {
                languageOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.language_en_us).setOnClickListener {
                languageOnClick(it)
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.language_cancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
        setting_feedback.setOnClickListener {
            val feedbackEmail = "support@feedback.example"

            val feedback = Intent(Intent.ACTION_SENDTO)
            feedback.data = Uri.parse("mailto:$feedbackEmail")
            // A null result means no installed app handles mailto, so a dialog shows the address
            // instead and offers to copy it to the clipboard.
            if (feedback.resolveActivity(packageManager) != null) {
                startActivity(feedback)
            } else {
                AlertDialog.Builder(this)
                    .setMessage(feedbackEmail)
                    .setPositiveButton(android.R.string.copy) { _, _ ->
                        Utils.setClipboard(this, feedbackEmail)
                        toast(R.string.toast_success)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> }
                    .show()
            }
        }
        setting_about.setOnClickListener {
            startActivity(AboutActivity::class)
        }
        initOneClickPlus()
    }

    private fun initOneClickPlus() {
    }

    /**
     * Shows a numeric input dialog prefilled with content and titled by the label resource.
     * Confirm passes the text to onFinish; cancel and blank input do nothing. Callers compare the
     * result with the current value themselves.
     */
    fun showEdit(content: String, label: Int, onFinish: (content: String) -> Unit) {
        AlertDialog.Builder(this).apply {
            val density = resources.displayMetrics.density
            val edit = EditText(this@SimpleSettingsActivity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(content)
                // On the first window focus change the field takes focus, selects all its text so
                // typing replaces the old value, and raises the keyboard. The listener then
                // removes itself so that this happens only once.
                viewTreeObserver.addOnWindowFocusChangeListener(object: ViewTreeObserver.OnWindowFocusChangeListener {
                    override fun onWindowFocusChanged(hasFocus: Boolean) {
                        requestFocus()
                        selectAll()
                        UIUtils.showSoftInput(this@apply)
                        viewTreeObserver.removeOnWindowFocusChangeListener(this)
                    }
                })
            }
            setView(LinearLayout(this@SimpleSettingsActivity).apply {
                addView(edit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The density is rounded to a whole number before scaling, e.g. a density of
                    // 2.75 becomes (3.25).toInt() = 3, giving margins of 60, 30 and 60 px.
                    leftMargin = (density + 0.5).toInt() * 20
                    topMargin = (density + 0.5).toInt() * 10
                    rightMargin = (density + 0.5).toInt() * 20
                })
            })
            setTitle(getString(label))
            setPositiveButton(getString(R.string.tasker_setting_confirm)) { _, _ ->
                val input = edit.text.toString()
                // Empty or whitespace-only input is dropped; any other input is passed on
                // untrimmed.
                if (input.trim().isNotEmpty()) {
                    onFinish(input)
                }
            }
            setNegativeButton(getString(R.string.cancel)) { _, _ ->
            }

            show()
        }
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so the handler may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthEvent(event: AuthEvent) {
        initOneClickPlus()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdateEvent(event: UserInfoUpdateEvent) {
        initOneClickPlus()
    }

    fun languageOnClick(view: View?) {
        // The tag set on the tapped option view is the language code; a view without a tag passes
        // null.
        LanguageUtil.changeLanguage(view?.tag as String?, this)
    }

    fun routingModeOnClick(view: View?) {
        // Tapping the mode that is already active does nothing. A different mode is stored, the
        // running proxy is restarted, and syncData refreshes both the label and the cached
        // routingMode.
        if (view?.tag as String? != routingMode) {
            PreferenceUtils.routingMode = view?.tag as String?
            if (AngConfigManager.isRunning) {
                restartProxy()
            }
            syncData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume makes the counts and labels reflect edits made in the screens
        // opened from this one, such as the server list or subscriptions.
        syncData()
    }

    @SuppressLint("SetTextI18n")
    private fun syncData() {
        val serverCount = AngConfigManager.configs.servers.size
        // Counts of zero or below are both shown as "0".
        if (serverCount <= 0) {
            setting_servers_value.text = "0"
        } else {
            setting_servers_value.text = serverCount.toString()
        }

        val subCount = AngConfigManager.subCount
        if (subCount <= 0) {
            setting_subscriptions_value.text = "0"
        } else {
            setting_subscriptions_value.text = subCount.toString()
        }

        routingMode = PreferenceUtils.routingMode.orEmpty()
        // Only the codes "0", "3" and "9" have labels; any other stored value, including an empty
        // one from a null preference, leaves the label's previous text in place.
        when (routingMode) {
            "0" -> setting_routing_mode_value.text = resources.getString(R.string.route_mode_global)
            "3" -> setting_routing_mode_value.text = resources.getString(R.string.route_mode_automatic)
            "9" -> setting_routing_mode_value.text = resources.getString(R.string.route_mode_direct)
        }

        // The else branch covers null and unrecognised values, so the label always gets some text.
        setting_language_value.text = resources.getString(when(PreferenceUtils.languageMode) {
            "zh_cn" -> R.string.language_zh_cn
            "zh_tw" -> R.string.language_zh_tw
            "en_us" -> R.string.language_en_us
            else -> R.string.language_auto
        })
        // The selected-server card is visible only when at least one server exists and one of them
        // is selected.
        if (AngConfigManager.configs.servers.size <= 0) {
            selected_server_info.visibility = View.GONE
        } else if (AngConfigManager.hasSelection()) {
            selected_server_info.visibility = View.VISIBLE
        } else {
            selected_server_info.visibility = View.GONE
        }
        server_name.text = AngConfigManager.currConfigName()
        server_type.setLightMode()
        // When the selected group is that fixed group id, the card shows a single custom tag.
        // Otherwise it shows the subscription name when there is one, followed by the protocol
        // type of the selected server.
        if (AngConfigManager.configs.selectedGroup == "ONE_CLICK_PLUS_SUB_ID") {
            server_type.setTypes(listOf(EConfigType.CUSTOM to "OneClick+"))
        } else {
            val subName = AngConfigManager.currConfigSubName()
            val types = mutableListOf<Pair<EConfigType, String?>>()
            if (subName.isNotEmpty()) {
                types += EConfigType.CUSTOM to subName
            }
            // With no selected server, no type entry is added, so the list may be empty or hold
            // only the subscription name.
            AngConfigManager.selectedServer()?.let { types += AngConfigManager.typeOf(it) to null }
            server_type.setTypes(types)
        }

        // These show how many rules are stored under each routing key, not the rules themselves.
        setting_custom_routing_proxy_value.text = PreferenceUtils.getCustomRouting("pref_v2ray_routing_agent").size.toString()
        setting_custom_routing_direct_value.text = PreferenceUtils.getCustomRouting("pref_v2ray_routing_direct").size.toString()
    }

    fun restartProxy() {
        // Stopping and then starting the service makes it reread the preferences. When the service
        // is not running this is a no-op, so callers may call it without checking first.
        if (AngConfigManager.isRunning) {
            Utils.stopVService(this)
            Utils.startVService(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_setting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.donate -> {
                // Asks the billing layer for all three product ids at once so their localized
                // prices can fill the donation sheet before it is shown.
                Pay.querySkuDetails(listOf("a_cookie", "cup_of_coffee", "a_pizza")) { result, skuDetails ->
                    var cookiePrice = ""
                    var cupOfCoffeePrice = ""
                    var pizzaPrice = ""
                    // On any failure, or when a product id is missing from the result, its price
                    // stays an empty string and the sheet still opens. Ids other than these three
                    // are ignored.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null && skuDetails.isNotEmpty()) {
                        for (i in skuDetails) {
                            when (i.sku) {
                                "a_cookie" -> {
                                    cookiePrice = i.price
                                }
                                "cup_of_coffee" -> {
                                    cupOfCoffeePrice = i.price
                                }
                                "a_pizza" -> {
                                    pizzaPrice = i.price
                                }
                            }
                        }
                    }
                    // The dialog touches views, so it is built on the UI thread regardless of
                    // which thread runs the billing callback.
                    runOnUiThread {
                        val dialog = Dialog(this)
                        dialog.setContentView(R.layout.layout_donate)
                        val window = dialog.window
                        window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                        window?.setBackgroundDrawableResource(R.color.transparent)
                        window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
                        dialog.findViewById<TextView>(R.id.cookie_text).text = cookiePrice
                        dialog.findViewById<Button>(R.id.cookie).setOnClickListener {
                            // Each button queries its single product again and launches the
                            // purchase with the first result. Failures in either the query or the
                            // launch hide the loading mask and pass the response code to
                            // Pay.handleResponseCode.
                            Pay.querySkuDetails(listOf("a_cookie")) { result1, skuDetails1 ->
                                if (result1.responseCode == BillingClient.BillingResponseCode.OK && skuDetails1 != null && skuDetails1.isNotEmpty()) {
                                    val skuDetails = skuDetails1[0]
                                    val result = Pay.pay(this, skuDetails)
                                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                                        hideLoadingMask()
                                        Pay.handleResponseCode(result)
                                    }
                                } else {
                                    hideLoadingMask()
                                    Pay.handleResponseCode(result1)
                                }
                            }
                            // The sheet is dismissed at once, without waiting for the asynchronous
                            // query to finish.
                            dialog.dismiss()
                        }
                        dialog.findViewById<TextView>(R.id.coffee_text).text = cupOfCoffeePrice
                        dialog.findViewById<Button>(R.id.coffee).setOnClickListener {
                            Pay.querySkuDetails(listOf("cup_of_coffee")) { result1, skuDetails1 ->
                                if (result1.responseCode == BillingClient.BillingResponseCode.OK && skuDetails1 != null && skuDetails1.isNotEmpty()) {
                                    val skuDetails = skuDetails1[0]
                                    val result = Pay.pay(this, skuDetails)
                                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                                        hideLoadingMask()
                                        Pay.handleResponseCode(result)
                                    }
                                } else {
                                    hideLoadingMask()
                                    Pay.handleResponseCode(result1)
                                }
                            }
                            dialog.dismiss()
                        }
                        dialog.findViewById<TextView>(R.id.pizza_text).text = pizzaPrice
                        dialog.findViewById<Button>(R.id.pizza).setOnClickListener {
                            Pay.querySkuDetails(listOf("a_pizza")) { result1, skuDetails1 ->
                                if (result1.responseCode == BillingClient.BillingResponseCode.OK && skuDetails1 != null && skuDetails1.isNotEmpty()) {
                                    val skuDetails = skuDetails1[0]
                                    val result = Pay.pay(this, skuDetails)
                                    // Only this button shows a success toast when the purchase
                                    // flow launches with an OK code.
                                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                         toast(R.string.donate_success_purchase)
                                    } else {
                                        hideLoadingMask()
                                        Pay.handleResponseCode(result)
                                    }
                                } else {
                                    hideLoadingMask()
                                    Pay.handleResponseCode(result1)
                                }
                            }
                            dialog.dismiss()
                        }
                        dialog.findViewById<View>(R.id.cancel).setOnClickListener {
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                }
                // Returning true marks the donate item as handled; any other item falls through to
                // the superclass.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

/*
 * Settings tab that shows the current preference values and edits them through switches, dialogs
 * and separate activities. onViewCreated wires each row to its action, and refresh() copies the
 * stored preferences back into the views. The switch listener and refresh() share the
 * syncingSwitch flag so that only user changes reach the preference and the running service. The
 * binding is valid only between onCreateView and onDestroyView, so refresh() checks for it before
 * touching any view.
 */
package earth.oneclick.ui.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import earth.oneclick.R
import earth.oneclick.databinding.FragmentSettingsBinding
import earth.oneclick.extension.toast
import earth.oneclick.ui.AboutActivity
import earth.oneclick.ui.CustomRoutingSettingActivity
import earth.oneclick.ui.LogcatActivity
import earth.oneclick.ui.PerAppProxyActivity
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.LanguageUtil
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.UIUtils
import earth.oneclick.util.Utils

class SettingsFragment : TabFragment() {
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, which is why refresh() checks
     * _binding instead.
     */
    private val binding: FragmentSettingsBinding get() = _binding!!
    // Set while refresh() updates the switch so the change listener ignores it.
    private var syncingSwitch = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.settingPerAppProxy.setOnClickListener {
            startActivity(Intent(requireContext(), PerAppProxyActivity::class.java))
        }
        // Tapping the row flips the switch, which fires the change listener below exactly as a
        // direct tap would.
        binding.settingProxyOnly.setOnClickListener {
            binding.settingProxyOnlySwitch.isChecked = !binding.settingProxyOnlySwitch.isChecked
        }
        binding.settingProxyOnlySwitch.setOnCheckedChangeListener { _, checked ->
            if (syncingSwitch) return@setOnCheckedChangeListener
            // A running service is stopped, not restarted, and the toast asks the user to
            // reconnect so the new mode takes effect.
            if (AngConfigManager.isRunning) {
                Utils.stopVService(requireContext())
                toast(R.string.toast_reconnect_to_apply)
            }
            PreferenceUtils.isProxyOnly = checked
        }
        binding.settingSocksPort.setOnClickListener {
            val old = binding.settingSocksPortValue.text.toString()
            showPortDialog(old) { text ->
                val port = text.toIntOrNull()
                // Only 1024..65535 passes: "80" or "abc" shows the invalid-port toast, while
                // "1080" is accepted.
                if (port == null || port !in 1024..65535) {
                    toast(R.string.toast_invalid_port)
                } else if (old != text) {
                    binding.settingSocksPortValue.text = text
                    PreferenceUtils.socksPort = text
                    // The port matters to the live service only in proxy-only mode, so a restart
                    // happens only when that mode is on and the service is running.
                    if (PreferenceUtils.isProxyOnly && AngConfigManager.isRunning) Utils.restartVService(requireContext())
                }
            }
        }
        binding.settingCustomRoutingProxy.setOnClickListener {
            startActivity(Intent(requireContext(), CustomRoutingSettingActivity::class.java)
                .putExtra("tag", "proxy"))
        }
        binding.settingCustomRoutingDirect.setOnClickListener {
            startActivity(Intent(requireContext(), CustomRoutingSettingActivity::class.java)
                .putExtra("tag", "direct"))
        }
        binding.settingLanguage.setOnClickListener { showLanguageDialog() }
        binding.settingLogcat.setOnClickListener {
            startActivity(Intent(requireContext(), LogcatActivity::class.java))
        }
        binding.settingFeedback.setOnClickListener { sendFeedback() }
        binding.settingAbout.setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun refresh() {
        // refresh() can be called while the view is destroyed, and then it does nothing.
        if (_binding == null) return
        binding.settingPerAppProxyValue.text = getString(
            if (PreferenceUtils.isPerAppProxyEnabled) R.string.setting_on else R.string.setting_off
        )
        syncingSwitch = true
        binding.settingProxyOnlySwitch.isChecked = PreferenceUtils.isProxyOnly
        syncingSwitch = false
        binding.settingSocksPortValue.text = PreferenceUtils.socksPort
        binding.settingCustomRoutingProxyValue.text =
            "${PreferenceUtils.getCustomRouting("pref_v2ray_routing_agent").size}"
        binding.settingCustomRoutingDirectValue.text =
            "${PreferenceUtils.getCustomRouting("pref_v2ray_routing_direct").size}"
        // Any stored mode other than the three listed shows the automatic-language label.
        binding.settingLanguageValue.setText(
            when (PreferenceUtils.languageMode) {
                "en_us" -> R.string.language_en_us
                "zh_cn" -> R.string.language_zh_cn
                "zh_tw" -> R.string.language_zh_tw
                else -> R.string.language_auto
            },
        )
        binding.settingAboutValue.text = getString(R.string.about_version, "3.0.0")
    }

    private fun showLanguageDialog() {
        val options = listOf(
            "auto" to R.string.language_auto,
            "zh_cn" to R.string.language_zh_cn,
            "zh_tw" to R.string.language_zh_tw,
            "en_us" to R.string.language_en_us,
        )
        // indexOfFirst returns -1 for an unknown mode, and coerceAtLeast turns that into 0 so
        // "auto" is preselected.
        val checked = options.indexOfFirst { it.first == PreferenceUtils.languageMode }.coerceAtLeast(0)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.language)
            .setSingleChoiceItems(options.map { getString(it.second) }.toTypedArray(), checked) { dialog, which ->
                dialog.dismiss()
                // The dialog is dismissed first, and the chosen key, not its label, is handed to
                // LanguageUtil along with the activity.
                LanguageUtil.changeLanguage(options[which].first, requireActivity())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun sendFeedback() {
        // ACTION_SENDTO with a mailto URI reaches only mail apps. If none is installed, the catch
        // shows the address with a copy button instead.
        val intent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:$FEEDBACK_EMAIL"))
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(requireContext())
                .setMessage(FEEDBACK_EMAIL)
                .setPositiveButton(android.R.string.copy) { _, _ ->
                    Utils.setClipboard(requireContext(), FEEDBACK_EMAIL)
                    toast(R.string.toast_success)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun showPortDialog(initial: String, onConfirm: (String) -> Unit) {
        val context = requireContext()
        val density = resources.displayMetrics.density
        val container = LinearLayout(context)
        // Margins are given in dp and scaled to pixels, so at density 2.0 the 20 dp side margins
        // become 40 px.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = (20 * density).toInt()
            topMargin = (10 * density).toInt()
            rightMargin = (20 * density).toInt()
        }
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(initial)
            // When the dialog window first gains focus, the field takes focus, selects its text
            // and opens the keyboard. The listener then removes itself, so this runs only once.
            viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    requestFocus()
                    selectAll()
                    UIUtils.showSoftInput(this@apply)
                    viewTreeObserver.removeOnWindowFocusChangeListener(this)
                }
            })
        }
        // The EditText is wrapped in a LinearLayout so that the margins set above take effect
        // inside the dialog.
        container.addView(input, params)
        AlertDialog.Builder(context)
            .setTitle(R.string.title_pref_socks_port)
            .setView(container)
            .setPositiveButton(R.string.tasker_setting_confirm) { _, _ ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(onConfirm)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        private const val FEEDBACK_EMAIL = "feedback@app.example"
    }
}

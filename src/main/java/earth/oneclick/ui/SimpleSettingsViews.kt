/*
 * SimpleSettingsActivity's views under the names of their layout ids, read through its
 * ActivitySimpleSettingsBinding. The allow-LAN and HTTP port rows are not in the binding and are
 * found in its root by id.
 */
@file:Suppress("ObjectPropertyName", "PropertyName")

package earth.oneclick.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import earth.oneclick.R
import earth.oneclick.widget.ServerType

/**
 * Gives SimpleSettingsActivity's code snake_case names for its settings rows and the texts beside
 * them. Each is a getter with no backing field, so every read goes back to binding, and none can
 * be read before the activity has its binding. Most rows come as a LinearLayout plus a TextView
 * for the value they show, and callers use the pair together.
 */
internal val SimpleSettingsActivity.selected_server_info: LinearLayout get() = binding.selectedServerInfo
internal val SimpleSettingsActivity.server_name: TextView get() = binding.serverName
internal val SimpleSettingsActivity.server_type: ServerType get() = binding.serverType
internal val SimpleSettingsActivity.setting_servers: LinearLayout get() = binding.settingServers
internal val SimpleSettingsActivity.setting_servers_value: TextView get() = binding.settingServersValue
internal val SimpleSettingsActivity.setting_subscriptions: LinearLayout get() = binding.settingSubscriptions
internal val SimpleSettingsActivity.setting_subscriptions_value: TextView get() = binding.settingSubscriptionsValue
internal val SimpleSettingsActivity.setting_sock5_proxy_port: LinearLayout get() = binding.settingSock5ProxyPort
internal val SimpleSettingsActivity.setting_sock5_proxy_port_value: TextView get() = binding.settingSock5ProxyPortValue
internal val SimpleSettingsActivity.setting_routing_mode: LinearLayout get() = binding.settingRoutingMode
internal val SimpleSettingsActivity.setting_routing_mode_value: TextView get() = binding.settingRoutingModeValue
internal val SimpleSettingsActivity.setting_custom_routing_proxy: LinearLayout get() = binding.settingCustomRoutingProxy
internal val SimpleSettingsActivity.setting_custom_routing_proxy_value: TextView get() = binding.settingCustomRoutingProxyValue
internal val SimpleSettingsActivity.setting_custom_routing_direct: LinearLayout get() = binding.settingCustomRoutingDirect
internal val SimpleSettingsActivity.setting_custom_routing_direct_value: TextView get() = binding.settingCustomRoutingDirectValue
internal val SimpleSettingsActivity.setting_language: LinearLayout get() = binding.settingLanguage
internal val SimpleSettingsActivity.setting_language_value: TextView get() = binding.settingLanguageValue
/**
 * Logcat, feedback and about are rows with no value text in the binding.
 */
internal val SimpleSettingsActivity.setting_logcat: LinearLayout get() = binding.settingLogcat
internal val SimpleSettingsActivity.setting_feedback: LinearLayout get() = binding.settingFeedback
internal val SimpleSettingsActivity.setting_about: LinearLayout get() = binding.settingAbout

/**
 * findViewById takes its view type from the declared property type, and it searches binding.root's
 * hierarchy again on every read, so a caller that uses one of these often may want to keep the
 * result. The rows are typed only as View, while the switch is a SwitchCompat and the port value a
 * TextView.
 */
internal val SimpleSettingsActivity.setting_allow_lan_connect: View get() = binding.root.findViewById(R.id.setting_allow_lan_connect)
internal val SimpleSettingsActivity.setting_allow_lan_connect_switch: SwitchCompat get() = binding.root.findViewById(R.id.setting_allow_lan_connect_switch)
internal val SimpleSettingsActivity.setting_http_proxy_port: View get() = binding.root.findViewById(R.id.setting_http_proxy_port)
internal val SimpleSettingsActivity.setting_http_proxy_port_value: TextView get() = binding.root.findViewById(R.id.setting_http_proxy_port_value)

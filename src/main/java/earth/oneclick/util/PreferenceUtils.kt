/*
 * Reads and writes app settings in the DPreference store by key, with each getter supplying a
 * default when the key is unset. coreSettings combines these values with the rule-set directory
 * and the selected group's URL-test URL into one CoreSettings. Setters that take a nullable String
 * ignore null rather than clearing the key.
 */
package earth.oneclick.util

import android.content.Context
import earth.oneclick.AngApplication
import earth.oneclick.core.Core
import earth.oneclick.core.CoreJson
import earth.oneclick.core.CoreSettings
import me.dozen.dpreference.DPreference

/**
 * Unified accessor for OneClick's preferences.
 *
 * App preferences (routing mode, proxy/VPN mode, port, language) live in
 * DPreference's default SharedPreferences, read with default values.
 * [coreSettings] then assembles the [CoreSettings] the engine needs.
 */
object PreferenceUtils {

    // pref_mode values.
    private const val MODE_VPN = "VPN"
    /**
     * isProxyOnly treats any stored value other than MODE_VPN, not just this one, as proxy-only.
     */
    private const val MODE_PROXY_ONLY = "Proxy only"

    // ---- App preferences (DPreference default SharedPreferences) -------------

    private val preference: DPreference
        get() = AngApplication.CONTEXT.defaultDPreference

    // pref_routing_mode: routing mode, default "3".
    var routingMode: String? get() = preference.getPrefString("pref_routing_mode", "3")
    set(mode) {
        mode?.let { preference.setPrefString("pref_routing_mode", it) }
    }

    // pref_language: UI language, default "auto".
    var languageMode: String? get() = preference.getPrefString("pref_language", "auto")
    set(mode) {
        mode?.let { preference.setPrefString("pref_language", it) }
    }

    // Custom routing lists (pref_v2ray_routing_agent / pref_v2ray_routing_direct):
    // user-entered domain/IP lists, stored as ","-joined Strings. Newlines are
    // stripped and blank segments skipped.
    fun getCustomRouting(tag: String): ArrayList<String> {
        // Example: the stored value " a.com,\nb.com,, " trims to "a.com,\nb.com,,", loses the
        // newline and splits into a.com, b.com and two empty segments, which are dropped. Trimming
        // touches only the ends, so spaces inside a segment are kept.
        val value = preference.getPrefString(tag, "")
        val result = arrayListOf<String>()
        if (value.isNullOrEmpty()) return result
        for (s in value.trim().replace("\n", "").split(",")) {
            if (s.isNotBlank()) result.add(s)
        }
        return result
    }

    fun setCustomRouting(tag: String, dataList: ArrayList<String>) {
        // An empty list is stored as an empty string, which getCustomRouting reads back as an
        // empty list.
        if (dataList.isEmpty()) {
            preference.setPrefString(tag, "")
        } else {
            preference.setPrefString(tag, dataList.joinToString(","))
        }
    }

    // pref_mode: VPN mode vs local Proxy-only mode.
    var isProxyOnly: Boolean get() = preference.getPrefString("pref_mode", MODE_VPN) != MODE_VPN
    set(proxyOnly) {
        preference.setPrefString("pref_mode", if (proxyOnly) MODE_PROXY_ONLY else MODE_VPN)
    }

    // Local SOCKS port (default 10808).
    var socksPort: String get() = preference.getPrefString("pref_socks_port", "10808")

    set(port) {
        preference.setPrefString("pref_socks_port", port)
    }

    // pref_per_app_proxy: master switch for per-app proxy.
    val isPerAppProxyEnabled: Boolean get() = preference.getPrefBoolean("pref_per_app_proxy", false)

    // ---- Assemble the engine CoreSettings -------------------------------------

    /** Assembles the per-connection engine settings from app preferences. */
    fun coreSettings(context: Context): CoreSettings {
        val proxyOnly = isProxyOnly
        var allowed: List<String> = emptyList()
        var disallowed: List<String> = emptyList()
        // Both app lists are filled only in VPN mode with the master switch on; otherwise they
        // stay empty.
        if (!proxyOnly && isPerAppProxyEnabled) {
            // Map per-app proxy selection onto VpnService allow/disallow
            // semantics; the proxy-only mode has no per-app scheme.
            val apps = preference.getPrefStringSet("pref_per_app_proxy_set", null) ?: emptySet()
            val pkg = context.packageName
            // Bypass mode disallows the chosen apps but always leaves this package out of the
            // list. Allow mode adds this package to the chosen apps. Example: apps {b, a} with
            // package p give allowed [a, b, p]. An empty set in allow mode leaves both lists
            // empty.
            if (preference.getPrefBoolean("pref_bypass_apps", false)) {
                disallowed = (apps - pkg).sorted()
            } else if (apps.isNotEmpty()) {
                allowed = (apps + pkg).sorted()
            }
        }
        return CoreSettings(
            mode = CoreJson.routingModeToCore(routingMode),
            proxyRules = getCustomRouting("pref_v2ray_routing_agent"),
            directRules = getCustomRouting("pref_v2ray_routing_direct"),
            ruleSetDir = Core.ruleSetDir(context).path,
            inbound = if (proxyOnly) CoreJson.INBOUND_MIXED else CoreJson.INBOUND_TUN,
            mixedPort = socksPort.toIntOrNull() ?: CoreJson.DEFAULT_MIXED_PORT,
            includePackage = allowed,
            excludePackage = disallowed,
            urlTestUrl = AngConfigManager.findSub(AngConfigManager.configs.selectedGroup)
                ?.urlTestUrl.orEmpty(),
        )
    }

    // Classic settings screen: LAN access to the local proxy (default off) and the HTTP port
    // (default 10809), stored for the proxy's listeners.
    fun getAllowLanConnect(): Boolean = preference.getPrefBoolean("pref_allow_lan_connect", false)
    fun setAllowLanConnect(allow: Boolean) {
        preference.setPrefBoolean("pref_allow_lan_connect", allow)
    }

    fun getHttpPort(): String = preference.getPrefString("pref_http_port", "10809")
    fun setHttpPort(port: String) {
        preference.setPrefString("pref_http_port", port)
    }

}

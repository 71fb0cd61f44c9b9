/*
 * What the screens ask about the connection service before starting it. Only the mode check lives
 * here so far; the service side (start, stop, the tun descriptor) comes with the services.
 */
package earth.oneclick.service

import android.content.Context
import earth.oneclick.util.PreferenceUtils

class CoreServiceManager {
    companion object {
        /** VPN mode unless the proxy-only setting is on; VPN mode needs the user's consent. */
        @Suppress("UNUSED_PARAMETER")
        fun isVpnMode(context: Context): Boolean = !PreferenceUtils.isProxyOnly
    }
}

/*
 * Lets other code reach a running Android service, start or stop it, and protect sockets.
 */
package earth.oneclick.service

import android.app.Service

interface ServiceControl {
    fun getService(): Service
    fun startService(parameters: String)
    fun stopService()
    fun vpnProtect(socket: Int): Boolean
}

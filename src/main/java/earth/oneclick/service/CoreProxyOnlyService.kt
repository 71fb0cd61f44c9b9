/*
 * Hosts CoreServiceManager in a plain Service, passing itself as both constructor arguments and
 * forwarding start and destroy to the manager.
 */
package earth.oneclick.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CoreProxyOnlyService : Service(), PlatformInterfaceWrapper {
    private val manager = CoreServiceManager(this, this)

    /**
     * The manager picks the restart mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = manager.onStartCommand()
    override fun onDestroy() {
        manager.onDestroy()
        super.onDestroy()
    }
    /**
     * Null means this service cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

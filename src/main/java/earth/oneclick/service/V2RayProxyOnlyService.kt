/*
 * A service that registers itself with V2RayServiceManager through a soft reference on creation.
 * It asks the manager to start the point on every start command and to stop it when destroyed.
 */
package earth.oneclick.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import java.lang.ref.SoftReference

class V2RayProxyOnlyService : Service(), ServiceControl {

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.serviceControl = SoftReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.startV2rayPoint()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        V2RayServiceManager.stopV2rayPoint()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun startService(parameters: String) {

    }

    override fun stopService() {
        stopSelf()
    }

    override fun vpnProtect(socket: Int): Boolean {
        // Reports success without doing anything to the socket.
        return true
    }

    override fun getService(): Service {
        return this
    }
}

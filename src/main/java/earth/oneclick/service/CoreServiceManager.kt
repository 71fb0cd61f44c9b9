/*
 * Runs the core for the two connection services, CoreVpnService and CoreProxyOnlyService, which
 * pass themselves as the service and as the platform interface the core calls back. A start
 * command puts the service in the foreground, builds the sing-box config from the selected group's
 * servers, the selection and the core settings, starts the core and tells the app by the activity
 * broadcast (AppConfig.MSG_STATE_*, a detail in "content"); a start while the core runs starts it
 * again with the current settings. While the service lives it answers the app's messages: the
 * state query, stop and restart. The companion tells the screens whether a core runs and which
 * service to use.
 */
package earth.oneclick.service

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.ui.HomeActivity
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.MessageUtil
import earth.oneclick.util.PreferenceUtils
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface

class CoreServiceManager(private val service: Service, private val platform: PlatformInterface) {

    /** The tun descriptor the VPN service established last; closed when the core stops. */
    var fileDescriptor: ParcelFileDescriptor? = null

    /** The running core, null while stopped. */
    private var box: BoxService? = null

    private var receiverRegistered = false

    /** The app's messages to the service (MessageUtil.sendMsg2Service). */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                AppConfig.MSG_REGISTER_CLIENT -> MessageUtil.sendMsg2UI(
                    service,
                    if (box != null) AppConfig.MSG_STATE_RUNNING else AppConfig.MSG_STATE_NOT_RUNNING,
                    ""
                )
                AppConfig.MSG_STATE_STOP -> stop()
                AppConfig.MSG_STATE_RESTART -> if (box != null) start()
            }
        }
    }

    /** Starts the core, or starts it again with the current settings while it runs. */
    fun onStartCommand(): Int {
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                service, receiver, IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
        // The service was started with startForegroundService, which asks for this at once.
        showNotification()
        start()
        return Service.START_NOT_STICKY
    }

    fun onDestroy() {
        if (receiverRegistered) {
            service.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        if (box != null) {
            closeCore()
            MessageUtil.sendMsg2UI(service, AppConfig.MSG_STATE_STOP_SUCCESS, "")
        }
    }

    /** The user or the system took the VPN away. */
    fun onRevoke() {
        stop()
    }

    private fun start() {
        closeCore()
        val dropped: Int
        try {
            val result = Core.buildConfig(
                AngConfigManager.currentGroupServers(),
                AngConfigManager.configs.selected,
                PreferenceUtils.coreSettings(service)
            )
            dropped = result.dropped.size
            val core = Libbox.newService(result.config, platform)
            core.start()
            box = core
        } catch (e: Exception) {
            Log.w(TAG, "start failed", e)
            closeCore()
            MessageUtil.sendMsg2UI(service, AppConfig.MSG_STATE_START_FAILURE, e.message.orEmpty())
            finish()
            return
        }
        running = this
        AngApplication.CONTEXT.defaultDPreference
            .setPrefLong("pref_start_time_stamp", System.currentTimeMillis())
        MessageUtil.sendMsg2UI(
            service, AppConfig.MSG_STATE_START_SUCCESS,
            if (dropped > 0) service.getString(R.string.toast_nodes_dropped, dropped) else ""
        )
    }

    private fun stop() {
        closeCore()
        MessageUtil.sendMsg2UI(service, AppConfig.MSG_STATE_STOP_SUCCESS, "")
        finish()
    }

    private fun finish() {
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }

    /** Closes the core and the tun; nothing is sent. */
    private fun closeCore() {
        box?.let { runCatching { it.close() } }
        box = null
        fileDescriptor?.let { runCatching { it.close() } }
        fileDescriptor = null
        if (running === this) running = null
    }

    private fun showNotification() {
        NotificationManagerCompat.from(service).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(service.getString(R.string.app_name)).build()
        )
        val open = PendingIntent.getActivity(
            service, 0, Intent(service, HomeActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(service.getString(R.string.app_name))
            .setContentText(service.getString(R.string.notification_connected))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val TAG = "CoreService"
        private const val CHANNEL_ID = "connection"
        private const val NOTIFICATION_ID = 1

        /** The manager whose core runs; the services run in the app's own process. */
        @Volatile
        private var running: CoreServiceManager? = null

        fun isRunning(): Boolean = running != null

        /** VPN mode unless the proxy-only setting is on; VPN mode needs the user's consent. */
        @Suppress("UNUSED_PARAMETER")
        fun isVpnMode(context: Context): Boolean = !PreferenceUtils.isProxyOnly
    }
}

/*
 * Drives a home-screen toggle widget. Each redraw builds one RemoteViews whose background shows
 * whether CoreServiceManager reports running, and whose click sends a broadcast back to this same
 * receiver. onReceive routes by action string: a click starts or stops the service, and a status
 * broadcast with an int "key" extra repaints every instance without querying the service.
 */
package earth.oneclick.receiver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.service.CoreServiceManager
import earth.oneclick.util.Utils

class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The colour comes from the service state read at the moment of the update.
        updateWidgetBackground(context, appWidgetManager, appWidgetIds, CoreServiceManager.isRunning())
    }

    private fun updateWidgetBackground(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        isRunning: Boolean
    ) {
        val widgetView = RemoteViews(
            context.packageName,
            R.layout.widget_switch
        )
        // The explicit component sends the broadcast only to this class, and the action must match
        // the string that onReceive checks.
        val intent = Intent(context, WidgetProvider::class.java).apply {
            action = "earth.oneclick.action.widget.click"
        }

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // With a fixed request code and FLAG_UPDATE_CURRENT, every redraw reuses one PendingIntent
        // instead of creating a new one.
        val pendingIntent = PendingIntent.getBroadcast(context, R.id.layout_switch, intent, flags)

        widgetView.setOnClickPendingIntent(R.id.layout_switch, pendingIntent)

        if (isRunning) {
            widgetView.setInt(
                R.id.layout_switch,
                "setBackgroundResource",
                R.drawable.ic_rounded_corner_theme
            )
        } else {
            widgetView.setInt(
                R.id.layout_switch,
                "setBackgroundResource",
                R.drawable.ic_rounded_corner_grey
            )
        }

        // Every id gets the same views, and an empty array updates nothing.
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, widgetView)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass still dispatches the standard widget actions, such as update to onUpdate.
        super.onReceive(context, intent)

        if ("earth.oneclick.action.widget.click" == intent.action) {
            // The toggle follows the state at click time, and this branch does not repaint the
            // widget.
            if (CoreServiceManager.isRunning()) {
                Utils.stopVService(context)
            } else {
                Utils.startVServiceFromToggle(context)
            }
        } else if (AppConfig.BROADCAST_ACTION_ACTIVITY == intent.action) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // A missing extra reads as 0, which matches no branch, so nothing is repainted.
            val key = intent.getIntExtra("key", 0)

            // RUNNING and START_SUCCESS mark the widget as running; the other states as stopped.
            when (key) {
                AppConfig.MSG_STATE_RUNNING, AppConfig.MSG_STATE_START_SUCCESS -> {
                    // The status broadcast carries no widget ids, so all placed instances are
                    // looked up.
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, WidgetProvider::class.java)
                    )
                    updateWidgetBackground(context, appWidgetManager, appWidgetIds, true)
                }
                AppConfig.MSG_STATE_NOT_RUNNING, AppConfig.MSG_STATE_START_FAILURE, AppConfig.MSG_STATE_STOP_SUCCESS -> {
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, WidgetProvider::class.java)
                    )
                    updateWidgetBackground(context, appWidgetManager, appWidgetIds, false)
                }
            }
        }
    }
}

/*
 * Turns system connectivity-change broadcasts into callbacks that fire only when the computed
 * NetState differs from the last one seen. startReceiver must run first: it stores the context,
 * records the starting type and registers the single shared MyNetChangeReceiver. Later calls do
 * nothing until stop clears the context. Each broadcast re-reads the type through
 * NetConnectivityStateUtil, and listeners run while holding LOCK, the same lock that guards adding
 * and removing them.
 */
package earth.oneclick.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.util.Log
import androidx.core.content.ContextCompat

internal object NetChangeReceiver {

    /**
     * Empty array used only as the monitor object guarding the listener list.
     */
    private val LOCK = ByteArray(0)

    // which connection type we're currently on; listeners are only notified when
    // this changes, so they aren't called on every CONNECTIVITY_CHANGE broadcast.
    private var mCurrentType = NetState.NET_NONE

    private val mNetStateListeners: MutableList<(NetState) -> Unit> = ArrayList()

    fun registerNetStateListener(listener: (NetState) -> Unit) {
        synchronized(LOCK) {
            mNetStateListeners.add(listener)
        }
    }

    fun unregisterNetStateListener(listener: (NetState) -> Unit) {
        synchronized(LOCK) {
            mNetStateListeners.remove(listener)
        }
    }

    @Synchronized
    fun startReceiver(context: Context) {
        if (sAppContext == null) {
            sAppContext = context
            // Because the type is seeded here, a broadcast that reports the same type as at start
            // notifies no one.
            mCurrentType = NetConnectivityStateUtil.getInstance(sAppContext!!).netType
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            ContextCompat.registerReceiver(
                context, MyNetChangeReceiver.instance, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    fun stop() {
        // Unregisters and clears the context so a later startReceiver registers again.
        sAppContext?.unregisterReceiver(MyNetChangeReceiver.instance)
        sAppContext = null
    }

    private var sAppContext: Context? = null

    class MyNetChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "network state changed")
            val netType = NetConnectivityStateUtil.getInstance(sAppContext!!).netType
            if (netType == mCurrentType) return
            synchronized(LOCK) {
                for (function in mNetStateListeners) {
                    function.invoke(netType)
                }
                // Updated after all listeners run, so each listener gets the new type while
                // mCurrentType still holds the old one.
                mCurrentType = netType
            }
        }

        companion object {
            private const val TAG = "NetChangeReceiver"

            @get:Synchronized
            var instance: MyNetChangeReceiver? = null
                get() {
                    if (field == null) {
                        field = MyNetChangeReceiver()
                    }
                    return field
                }
                private set
        }
    }
}

/*
 * Classifies the active connection into a NetState using ConnectivityManager's active NetworkInfo.
 * The result is Wi-Fi, a mobile generation chosen by subtype, other, or none when nothing usable
 * is active. A lazily created singleton holds the ConnectivityManager. Every netType read queries
 * it afresh rather than caching a value.
 */
package earth.oneclick.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import earth.oneclick.log.L

class NetConnectivityStateUtil private constructor(context: Context) {
    private val mManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val netType: NetState
        get() {
            // Stays NET_NONE when there is no active network, when it is unavailable, or when the
            // lookup threw.
            var netType = NetState.NET_NONE
            var networkInfo: NetworkInfo? = null
            try {
                // getActiveNetworkInfo can occasionally throw a NullPointerException
                networkInfo = mManager.activeNetworkInfo
            } catch (e: NullPointerException) {
                e.printStackTrace()
                L.error(e)
            }
            if (networkInfo != null && networkInfo.isAvailable) {
                // For example, a mobile connection with subtype NETWORK_TYPE_LTE maps to NET_4G,
                // while an available Ethernet connection falls through to NET_OTHER.
                netType = when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        NetState.NET_WIFI
                    }

                    ConnectivityManager.TYPE_MOBILE -> {
                        getNetworkClass(networkInfo.subtype)
                    }

                    else -> {
                        NetState.NET_OTHER
                    }
                }
            }
            return netType
        }

    companion object {

        private var sInstance: NetConnectivityStateUtil? = null
        /**
         * Only the context from the first call is used; contexts passed later are ignored.
         */
        fun getInstance(context: Context): NetConnectivityStateUtil {
            if (sInstance == null) {
                sInstance = NetConnectivityStateUtil(context)
            }
            return sInstance!!
        }

        /**
         * Maps a TelephonyManager subtype to a generation, with IWLAN counted as 4G. Any subtype
         * not listed, including unknown, also yields NET_2G.
         */
        private fun getNetworkClass(networkType: Int): NetState {
            return when (networkType) {
                TelephonyManager.NETWORK_TYPE_NR -> NetState.NET_5G

                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetState.NET_4G

                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetState.NET_3G

                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> NetState.NET_2G

                else -> NetState.NET_2G
            }
        }
    }
}

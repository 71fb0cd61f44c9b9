/*
 * The device's ids: a UUID made once (from the Android id when there is one, else at random) and
 * kept in the app's preferences, the raw Android id and the Wi-Fi MAC address.
 */
package earth.oneclick.util

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.net.SocketException
import java.util.UUID

class DeviceUuidFactory private constructor(context: Context) {

    val deviceUuid: UUID

    init {
        val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val saved = prefs.getString(PREFS_DEVICE_ID, null)
        deviceUuid = if (saved != null) {
            UUID.fromString(saved)
        } else {
            val androidId = getRawAndroidId(context)
            val made = if (androidId.isNullOrEmpty()) UUID.randomUUID()
            else UUID.nameUUIDFromBytes(androidId.toByteArray(Charsets.UTF_8))
            prefs.edit().putString(PREFS_DEVICE_ID, made.toString()).apply()
            made
        }
    }

    fun getRawAndroidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /** The wlan0 hardware address as "aa:bb:..", or "" when the system gives none. */
    val rawMacAddr: String
        get() = try {
            NetworkInterface.getByName("wlan0")?.hardwareAddress
                ?.joinToString(":") { "%02x".format(it) } ?: ""
        } catch (e: SocketException) {
            ""
        }

    companion object {
        private const val PREFS_FILE = "device_id"
        private const val PREFS_DEVICE_ID = "device_id"

        @Volatile
        private var instance: DeviceUuidFactory? = null

        fun getInstance(context: Context): DeviceUuidFactory =
            instance ?: synchronized(this) {
                instance ?: DeviceUuidFactory(context.applicationContext).also { instance = it }
            }
    }
}

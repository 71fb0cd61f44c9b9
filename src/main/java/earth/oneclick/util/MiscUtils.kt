/*
 * Builds the user-agent suffix from the app name, version tag, release type and source.
 */
package earth.oneclick.util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.JsonObject
import earth.oneclick.AngApplication
import earth.oneclick.BuildConfig

object MiscUtils {
    private const val VERSION = "3.0.0"

    const val APP_NAME = "OneClick"

    fun userAgentSuffix(): String {
        val tag = VERSION.substringBefore('-')
        // VERSION "3.0.0" has no '-', so the text after it is empty and the type is "release".
        val type = VERSION.substringAfter('-', "").lowercase().let {
            when {
                it.startsWith("d") -> "dev"
                it.startsWith("a") -> "alpha"
                it.startsWith("b") -> "beta"
                else -> "release"
            }
        }
        return "$APP_NAME/default/$tag/$type/${AngApplication.CONTEXT.rawSource}/"
    }

    /** The application id, which also names the app's FileProvider ("<id>.provider"). */
    fun getApplicationId(context: Context): String = context.packageName

    fun getProductName(context: Context): String = APP_NAME

    /** The install source: the first '|' field of the "source" asset. */
    fun getSource(context: Context): String = AngApplication.CONTEXT.rawSource

    /** The campaign keyword: the second '|' field of the "source" asset, or "" without one. */
    fun getKeyWord(): String = AngApplication.CONTEXT.rawKeyWord

    fun getDeviceId(context: Context): String = DeviceUuidFactory.getInstance(context).deviceUuid.toString()

    /** The device's ids as a JSON object. */
    fun getDID(context: Context): String {
        val ids = DeviceUuidFactory.getInstance(context)
        val did = JsonObject()
        did.addProperty("UUID", ids.deviceUuid.toString())
        did.addProperty("ANDROID-ID", ids.getRawAndroidId(context))
        did.addProperty("MAC", ids.rawMacAddr)
        return did.toString()
    }

    fun getBuildType(context: Context): String = BuildConfig.BUILD_TYPE

    fun getApplicationVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** The version code, as text. */
    fun getBuildVersion(context: Context): String =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toString()
}

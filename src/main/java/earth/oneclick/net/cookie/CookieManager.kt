/*
 * Builds and caches a JSON object describing the app and device, and returns it URL-encoded for
 * use as a cookie value. It also keeps the last value seen for each cookie name and posts a
 * CookieChangeEvent when that value changes. generateUAHeader fills the fixed fields once under a
 * double-checked lock, then refreshes the device and screen fields on every call. getUaInfoCookie
 * is the entry point and serializes the result.
 */
package earth.oneclick.net.cookie

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import earth.oneclick.util.MiscUtils
import earth.oneclick.util.ScreenUtil
import earth.oneclick.util.UtilException
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus

object CookieManager {

    /**
     * Fallback value written into the JSON when a version or build lookup fails.
     */
    private const val ERROR = "SystemError"

    private val sNameList = ArrayList<String>()

    /**
     * Last value seen for each cookie name, used to suppress events when the value has not
     * changed.
     */
    private val sCookieHashMap = HashMap<String, String?>()

    /**
     * Volatile so that the unlocked size check in generateUAHeader sees an object assigned by
     * another thread.
     */
    @Volatile
    private var sUserAgent = JsonObject()

    private val mJsonParser: JsonParser by lazy { JsonParser() }

    private fun sendEvent(cookieName: String, cookieValue: String?) {
        if (!TextUtils.isEmpty(cookieName)) {
            // TextUtils.equals treats two nulls as equal, so a null value for a name never seen
            // before posts no event.
            if (!TextUtils.equals(cookieValue, sCookieHashMap[cookieName])) {
                sCookieHashMap[cookieName] = cookieValue
                EventBus.getDefault().post(CookieChangeEvent(cookieName, cookieValue))
            }
        }
    }

    @Synchronized
    fun getUaInfoCookie(context: Context): String {
        // This method is synchronized on the same object as the lock in generateUAHeader.
        generateUAHeader(context)
        // Serializes a copy and URL-encodes it. For example, {"TERMINAL":"android"} becomes
        // %7B%22TERMINAL%22%3A%22android%22%7D.
        val cookie = sUserAgent.deepCopy().toString()
        return URLEncoder.encode(cookie)
    }

    private fun generateUAHeader(context: Context) {
        // A size of zero means the object is not built yet. The check is repeated inside the lock
        // so that two threads do not both build it.
        if (sUserAgent.size() == 0) {
            synchronized(this) {
                if (sUserAgent.size() == 0) {
                    val appBuild = getAppBuild(context)
                    val deviceId = MiscUtils.getDeviceId(context)
                    val source = MiscUtils.getSource(context)
                    val jo = JsonObject()
                    jo.addProperty("PRODUCT", MiscUtils.getProductName(context))
                    jo.addProperty("SOURCE", source)
                    jo.addProperty("KW", MiscUtils.getKeyWord())
                    jo.addProperty("APP-VER", getAppVer(context))
                    jo.addProperty("APP-BUILD", appBuild)
                    jo.addProperty("BUILD-TYPE", getBuildType(context))
                    jo.addProperty("TERMINAL", "android")
                    jo.addProperty("OS-VER", Build.VERSION.RELEASE)
                    jo.addProperty("BRAND", Build.MANUFACTURER)
                    jo.addProperty("MODEL", Build.MODEL)
                    jo.addProperty("DENSITY", ScreenUtil.getDensity(context).toString())
                    jo.addProperty("DEVICE-ID", deviceId)
                    // The new object is published only after every field is set, so the outer
                    // check never sees a half-filled object.
                    sUserAgent = jo
                }
            }
        }
        // DID, WIDTH and HEIGHT are written again on every call, so size changes show up. getDID
        // must return valid JSON or parse throws.
        sUserAgent.add("DID", mJsonParser.parse(MiscUtils.getDID(context)))
        sUserAgent.addProperty("WIDTH", ScreenUtil.screenWidth(context).toString())
        sUserAgent.addProperty("HEIGHT", ScreenUtil.screenHeight(context).toString())

        if (!sUserAgent.has("PRODUCT")) {
            sUserAgent.addProperty("PRODUCT", MiscUtils.getProductName(context))
        }
        if (!sUserAgent.has("APP-VER")) {
            sUserAgent.addProperty("APP-VER", getAppVer(context))
        }
        if (!sUserAgent.has("OS-VER")) {
            sUserAgent.addProperty("OS-VER", Build.VERSION.RELEASE)
        }
    }


    /**
     * Only UtilException and NameNotFoundException are turned into SystemError; any other
     * exception still propagates to the caller.
     */
    private fun getBuildType(context: Context): String {
        return try {
            MiscUtils.getBuildType(context)
        } catch (e: UtilException) {
            e.printStackTrace()
            ERROR
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ERROR
        }
    }

    private fun getAppVer(context: Context): String {
        return try {
            // Keeps the text before the first hyphen. For example, "1.2.3-beta" becomes "1.2.3",
            // and a name with no hyphen is kept whole.
            MiscUtils.getApplicationVersionName(context).split("-")[0]
        } catch (e: UtilException) {
            e.printStackTrace()
            ERROR
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ERROR
        }
    }

    private fun getAppBuild(context: Context): String {
        return try {
            MiscUtils.getBuildVersion(context)
        } catch (e: UtilException) {
            e.printStackTrace()
            ERROR
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ERROR
        }
    }
}

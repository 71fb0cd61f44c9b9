/*
 * Request headers built from the device and the app.
 */
package earth.oneclick.net.header

import com.google.gson.JsonParser
import earth.oneclick.AngApplication
import earth.oneclick.net.cookie.CookieManager
import earth.oneclick.util.MiscUtils
import java.net.URLDecoder

object HeaderManager {

    /** The UA-INFO JSON that CookieManager assembles, carrying [deviceId] as its DEVICE-ID. */
    fun getUaInfoString(deviceId: String = MiscUtils.getDeviceId(AngApplication.CONTEXT)): String {
        val cookie = URLDecoder.decode(CookieManager.getUaInfoCookie(AngApplication.CONTEXT))
        val ua = JsonParser.parseString(cookie).asJsonObject
        ua.addProperty("DEVICE-ID", deviceId)
        return ua.toString()
    }
}

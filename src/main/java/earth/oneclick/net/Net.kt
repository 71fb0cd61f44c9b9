/*
 * Picks the API and H5 base URLs by checking the build environment, holds the shared Retrofit
 * Action service, and copies a UA-INFO cookie into the WebView cookie store. The host getters call
 * MiscUtils checks on AngApplication.CONTEXT, so that context must be set before they run.
 * syncCookie reads the UA string from HeaderManager, turns it into a cookie string, and writes it
 * once for each domain in cookieDomain.
 */
package earth.oneclick.net

import android.text.TextUtils
import earth.oneclick.AngApplication
import earth.oneclick.log.L
import earth.oneclick.net.header.HeaderManager
import earth.oneclick.net.retrofit.RetrofitUtil
import earth.oneclick.util.MiscUtils
import java.net.HttpCookie
import java.net.URLEncoder

object Net {

    /**
     * Created once, when Net is first accessed, and shared by every caller.
     */
    val ACTION : Action = RetrofitUtil.createService(Action::class.java)

    object HELPER {

        /**
         * 接口地址
         */
        private const val HOST_APP_DEVELOP = "t.service.example"
        // Alpha and beta use the same API host as develop, so only the online build talks to a
        // different host.
        private const val HOST_APP_ALPHA = "t.service.example"
        private const val HOST_APP_BETA = "t.service.example"
        private const val HOST_APP_ONLINE = "a.service.example"

        /**
         * H5地址
         */
        private const val HOST_H5_DEVELOP = "tm.service.example"
        // As with the API hosts, only the online H5 host differs from the other three.
        private const val HOST_H5_ALPHA = "tm.service.example"
        private const val HOST_H5_BETA = "tm.service.example"
        private const val HOST_H5_ONLINE = "am.service.example"

        /**
         * https
         */
        const val HTTPS_PREFIX = "https://"

        /**
         * 测试环境
         */
        private const val TEST_ENC_ONE_PREFIX = "t"

        /**
         * 正式环境
         */
        private const val ON_LINE_PREFIX = "a"

        private const val POINT = "."

        /**
         * 正式环境域名
         */
        const val RELEASE_DOMAIN = "service.example"

        /**
         * 获取app api地址
         */
        operator fun get(): String {
            // The checks run in a fixed order and the first match wins. A context that passes none
            // of them falls through to the online host, the same result as release.
            return if (MiscUtils.isDevelop(AngApplication.CONTEXT)) {
                HTTPS_PREFIX + HOST_APP_DEVELOP
            } else if (MiscUtils.isAlpha(AngApplication.CONTEXT)) {
                HTTPS_PREFIX + HOST_APP_ALPHA
            } else if (MiscUtils.isBeta(AngApplication.CONTEXT)) {
                HTTPS_PREFIX + HOST_APP_BETA
            } else if (MiscUtils.isRelease(AngApplication.CONTEXT)) {
                HTTPS_PREFIX + HOST_APP_ONLINE
            } else {
                HTTPS_PREFIX + HOST_APP_ONLINE
            }
        }

        /**
         * 获取H5地址
         */
        val h5Host: String
            get() {
                // This uses the same order and fallback as get(), so the H5 host always belongs to
                // the same environment as the API host.
                return if (MiscUtils.isDevelop(AngApplication.CONTEXT)) {
                    HTTPS_PREFIX + HOST_H5_DEVELOP
                } else if (MiscUtils.isAlpha(AngApplication.CONTEXT)) {
                    HTTPS_PREFIX + HOST_H5_ALPHA
                } else if (MiscUtils.isBeta(AngApplication.CONTEXT)) {
                    HTTPS_PREFIX + HOST_H5_BETA
                } else if (MiscUtils.isRelease(AngApplication.CONTEXT)) {
                    HTTPS_PREFIX + HOST_H5_ONLINE
                } else {
                    HTTPS_PREFIX + HOST_H5_ONLINE
                }
            }

        /**
         * 返回cookie中要设置的域名
         * 0号元素一般为主要域名
         */
        private val cookieDomain: ArrayList<String>
            private get() {
                // Each access builds a new list holding only RELEASE_DOMAIN, so the cookie is set
                // on that domain in every build environment.
                var cookieDomain = ArrayList<String>()
                cookieDomain.add(RELEASE_DOMAIN)
                return cookieDomain
            }

        /**
         * 获取设置Cookie使用的主域名
         */
        val currentDomain: String
            get() = get().replace(HTTPS_PREFIX, "")

        fun syncCookie() {
            val cookieDomain = cookieDomain
            val cookieManager: android.webkit.CookieManager =
                android.webkit.CookieManager.getInstance()
            // Cookies must be accepted before setCookie is called.
            cookieManager.setAcceptCookie(true)
            var cookieList = ArrayList<HttpCookie>()
            // If building or encoding the UA string throws, the error is logged and the list stays
            // empty, so no cookie is set.
            try {
                cookieList.add(
                    HttpCookie(
                        "UA-INFO",
                        URLEncoder.encode(HeaderManager.getUaInfoString())
                    )
                )
            } catch (e: Exception) {
                L.error(e)
            }
            for (cookie in cookieList) {
                // Cookies with an empty value are skipped.
                if (!TextUtils.isEmpty(cookie.value)) {
                    var cookieString = cookie.toString()
                    // HttpCookie's constructor makes a version-1 cookie, and its toString quotes
                    // the value. For example, UA-INFO="abc" becomes UA-INFO=abc here.
                    cookieString = cookieString.replace(Regex("\""), "")
                    // Any ";$" attribute separator produced by toString becomes " ; ".
                    cookieString = cookieString.replace(Regex(";\\$"), " ; ")
                    for (domain in cookieDomain) {
                        // The bare domain is passed as the URL, and an explicit Domain attribute
                        // scopes the cookie to that domain.
                        cookieManager.setCookie(domain, "$cookieString; Domain=$domain")
                    }
                }
            }

        }
    }

}

/*
 * Wraps a URI string and lazily exposes its host, scheme and decoded query parameters, caching
 * each in a field on first request. Every parameter accessor calls readParams first, so the query
 * is parsed at most once. Because parseParam always returns a map, later calls reuse it. The
 * constructor parses raw eagerly, so an invalid URI string throws IllegalArgumentException at
 * construction.
 */
package earth.oneclick.model

import earth.oneclick.log.L
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder
import java.util.Arrays
import java.util.HashMap

class AppProtocol(val raw: String) {

    private var mUri: URI? = URI.create(raw)
    private var mHost: String? = null
    private var mScheme: String? = null
    private var mParams: MutableMap<String, String>? = null

    fun getHost(): String? {
        if (mHost == null) {
            mUri?.let {
                mHost = it.host
            }
        }
        return mHost
    }

    fun getScheme(): String? {
        if (mScheme == null) {
            mUri?.let {
                mScheme = it.scheme
            }
        }
        return mScheme
    }

    fun getParam(): MutableMap<String, String>? {
        readParams()
        return mParams
    }

    private fun readParams(): MutableMap<String, String>? {
        if (mParams == null) {
            mParams = parseParam(mUri)
        }
        return mParams
    }

    /**
     * Keys must be passed in ascending order, because Arrays.binarySearch only finds entries
     * reliably in a sorted array.
     */
    fun getParamExcept(vararg keys: String): MutableMap<String, String> {
        readParams()
        val except = HashMap<String, String>()
        if (mParams != null) {
            mParams!!.forEach { (key, v) ->
                if (Arrays.binarySearch(keys, key) < 0) {
                    except[key] = v
                }
            }
        }

        return except
    }

    fun getParam(name: String): String? {
        readParams()
        if (mParams != null) {
            return mParams!![name]
        }
        return null
    }

    fun hasParams(): Boolean {
        readParams()
        return mParams != null && mParams!!.isNotEmpty()
    }

    override fun toString(): String {
        return mUri?.toString() ?: ""
    }

    companion object {

        const val CALLBACK = "callback"

        /**
         * Uses the raw query and decodes only values, so keys keep their percent-escapes. For
         * example, a=1&b=x%20y gives {a=1, b=x y}. A parameter without '=' maps to an empty
         * string, a repeated key keeps its last value, and text after a second '=' is dropped.
         */
        private fun parseParam(uri: URI?): MutableMap<String, String> {
            if (uri == null) return HashMap()
            val query = uri.rawQuery ?: return HashMap()
            if (query == "") return HashMap()
            val paramsArray = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val params = HashMap<String, String>()
            for (rawParam in paramsArray) {
                var param = rawParam.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // An empty segment ("a=1&&b=2") or a lone "=" has no key.
                if (param.isEmpty()) continue
                val value = if (param.size >= 2) {
                    try {
                        URLDecoder.decode(param[1], "UTF-8")
                    } catch (unsupportedEncodingException: UnsupportedEncodingException) {
                        L.error(unsupportedEncodingException)
                        param[1]
                    }

                } else ""
                params[param[0]] = value
            }
            return params
        }
    }
}

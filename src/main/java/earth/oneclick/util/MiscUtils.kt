/*
 * Builds the user-agent suffix from the app name, version tag, release type and source.
 */
package earth.oneclick.util

import android.content.Context
import earth.oneclick.AngApplication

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
}

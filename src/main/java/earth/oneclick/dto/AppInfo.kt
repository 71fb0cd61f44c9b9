/*
 * Holds an app's name, package, icon, system flag and mutable integer selection.
 */
package earth.oneclick.dto

import android.graphics.drawable.Drawable

data class AppInfo(
    val appName: String,
    val packageName: String,
    val appIcon: Drawable,
    val isSystemApp: Boolean,
    var isSelected: Int
)

/*
 * Adds an Activity shortcut that starts another activity from its Kotlin class reference.
 */
package earth.oneclick.extension

import android.app.Activity
import android.content.Intent
import kotlin.reflect.KClass

inline fun Activity.startActivity(kClass: KClass<out Activity>) =
    startActivity(Intent(this, kClass.java))

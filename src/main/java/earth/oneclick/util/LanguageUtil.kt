/*
 * Applies the stored language preference to a context's resource configuration and records the
 * chosen locale in AngApplication.CURRENT_LOCALE. changeLanguage saves a new tag only when it
 * differs from the stored one, reapplies it, and then posts a LocaleChangeEvent on the default
 * EventBus so subscribers can refresh.
 */
package earth.oneclick.util

import android.content.Context

import earth.oneclick.AngApplication
import earth.oneclick.event.LocaleChangeEvent

import java.util.Locale

import org.greenrobot.eventbus.EventBus

object LanguageUtil {

    fun initLanguage(context: Context?) {
        update(context)
    }

    /**
     * When the tag matches the stored one, nothing is saved, applied or posted.
     */
    fun changeLanguage(languageTag: String?, context: Context?) {
        if (PreferenceUtils.languageMode != languageTag) {
            PreferenceUtils.languageMode = languageTag
            update(context)
            EventBus.getDefault().post(LocaleChangeEvent())
        }
    }

    /**
     * A null context does nothing. A tag other than the four handled values leaves the
     * configuration's locale and CURRENT_LOCALE unchanged, but updateConfiguration still runs.
     */
    private fun update(context: Context?) {
        if (context == null) return
        val resource = context.resources
        val dm = resource.displayMetrics
        val config = resource.configuration
        when (PreferenceUtils.languageMode) {
            "auto" -> {
                config.setLocale(Locale.getDefault())
                AngApplication.CURRENT_LOCALE = Locale.getDefault()
            }
            "en_us" -> {
                config.setLocale(Locale.US)
                AngApplication.CURRENT_LOCALE = Locale.US
            }
            "zh_cn" -> {
                config.setLocale(Locale.SIMPLIFIED_CHINESE)
                AngApplication.CURRENT_LOCALE = Locale.SIMPLIFIED_CHINESE
            }
            "zh_tw" -> {
                config.setLocale(Locale.TRADITIONAL_CHINESE)
                AngApplication.CURRENT_LOCALE = Locale.TRADITIONAL_CHINESE
            }
        }
        resource.updateConfiguration(config, dm)
    }
}

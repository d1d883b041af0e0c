package net.jallezo.app.vpn

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Per-app language override.
 *
 * The choice is applied through the AppCompat delegate and also persisted
 * in the app's own preferences.
 */
object AppLanguage {

    private const val PREFS = "mantel_language"
    private const val KEY = "language"

    /** The persisted language, if it is a supported one. */
    private fun stored(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.takeIf { it in SUPPORTED }

    /** The two UI languages. */
    val SUPPORTED = listOf("de", "en")

    /** Follow the system locale. */
    const val SYSTEM = "system"

    /** The tag of the per-app locale, null for "follow system". */
    fun current(context: Context): String? {
        // LocaleManager exists from API 33 only, so older releases read the persisted choice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return stored(context)
        // Only the first per-app locale counts; an empty list means follow system and yields null.
        return context.getSystemService(LocaleManager::class.java)
            ?.applicationLocales
            ?.takeUnless { it.isEmpty }
            ?.get(0)
            ?.toLanguageTag()
    }

    /** The active language reduced to a supported language code (region
     *  and script suffixes dropped), null for "follow system" or an
     *  unsupported language. */
    fun explicit(context: Context): String? =
        current(context)?.lowercase(Locale.ROOT)?.substringBefore('-')?.substringBefore('_')?.takeIf { it in SUPPORTED }

    /** Persist the language and apply it through the AppCompat delegate. */
    fun apply(context: Context, language: String) {
        // SYSTEM is persisted too, but stored() filters to SUPPORTED, so reading it back gives
        // null.
        require(language == SYSTEM || language in SUPPORTED) { "unknown language $language" }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, language).apply()
        // An empty locale list clears the override so the app follows the system locale.
        AppCompatDelegate.setApplicationLocales(
            if (language == SYSTEM) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(language),
        )
    }

    /** The device's locales as tags. From Android 13 they come from the
     *  system locale service, otherwise from the system configuration. */
    fun systemLocales(context: Context): List<String> {
        val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Falls back to the system configuration when the locale service is unavailable.
            context.getSystemService(LocaleManager::class.java)?.systemLocales
                ?: Resources.getSystem().configuration.locales
        } else {
            Resources.getSystem().configuration.locales
        }
        // Read by index; e.g. a list of en-US and de-DE gives ["en-US", "de-DE"].
        return (0 until locales.size()).map { locales[it].toLanguageTag() }
    }

    /**
     * A context that resolves strings in the per-app language. Below
     * Android 13 it is derived from the stored language; otherwise the
     * given context is returned unchanged.
     */
    fun localized(context: Context): Context {
        // From Android 13 the system applies the per-app locale to every context itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context
        val language = stored(context) ?: return context
        // Copied so the given context's own configuration is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags(language))
        return context.createConfigurationContext(configuration)
    }
}

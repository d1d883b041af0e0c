package net.jallezo.app.vpn

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import net.jallezo.app.R

/**
 * Appearance handling: stores the theme preference and keeps the native
 * surfaces (activity background, system bars, splash) in sync with it.
 */
object AppTheme {

    private const val PREFS = "mantel_theme"
    private const val KEY = "theme"

    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    /** The three preference values; "system" follows the OS. */
    val PREFERENCES = listOf(SYSTEM, LIGHT, DARK)

    /** Persist the preference and re-sync the splash override. */
    fun store(context: Context, preference: String) {
        require(preference in PREFERENCES) { "unknown theme $preference" }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, preference).apply()
        // Saving also updates the splash, so callers need not call syncSplash separately.
        syncSplash(context, preference)
    }

    /**
     * Pin the application night mode to the preference on Android 12+, so
     * the splash screen follows it. No-op on older releases.
     */
    fun syncSplash(context: Context, preference: String) {
        // setApplicationNightMode exists from API 31 only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // SYSTEM, and any unknown value, maps to AUTO so the splash follows the device setting.
        val mode = when (preference) {
            DARK -> UiModeManager.MODE_NIGHT_YES
            LIGHT -> UiModeManager.MODE_NIGHT_NO
            else -> UiModeManager.MODE_NIGHT_AUTO
        }
        context.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(mode)
    }

    fun stored(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or unrecognized values fall back to SYSTEM; the result is always one of
        // PREFERENCES.
        return prefs.getString(KEY, null)?.takeIf { it in PREFERENCES } ?: SYSTEM
    }

    /** Whether the system theme resolves to dark for [configuration]. */
    fun systemDark(context: Context, configuration: Configuration = context.resources.configuration): Boolean =
        configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** Effective dark mode: forced by an explicit preference, the system
     *  setting as evaluated from [configuration] otherwise. */
    fun isDark(context: Context, preference: String, configuration: Configuration = context.resources.configuration): Boolean = when (preference) {
        // An explicit preference wins regardless of the configuration passed in.
        DARK -> true
        LIGHT -> false
        else -> systemDark(context, configuration)
    }

    /**
     * Paint the activity's background, the WebView's background, the system
     * bars and the bar icons for the effective theme. Returns the effective
     * darkness.
     */
    fun apply(activity: Activity, webView: WebView?, preference: String): Boolean {
        // Evaluated against the activity's current configuration.
        val dark = isDark(activity, preference)
        val canvas = ContextCompat.getColor(
            activity,
            if (dark) R.color.mantel_canvas_dark else R.color.mantel_canvas_light,
        )
        val window = activity.window

        window.decorView.setBackgroundColor(canvas)
        webView?.setBackgroundColor(canvas)

        // Bar colors are only set below Android 15. In light mode before
        // API 27 the navigation bar gets its own color instead of the canvas.
        val enforced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        // From API 35 the system draws edge to edge and ignores status and navigation bar colors.
        if (!enforced) {
            val barSurface = when {
                dark -> canvas
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 -> canvas
                else -> ContextCompat.getColor(activity, R.color.mantel_navbar)
            }
            window.statusBarColor = canvas
            window.navigationBarColor = barSurface
        }
        // Keep the system from replacing the bar colors with a scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        // Light bar appearance (dark icons) when the theme is light.
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        insets.isAppearanceLightStatusBars = !dark
        insets.isAppearanceLightNavigationBars = !dark

        // Returned so callers can reuse the effective darkness without evaluating the preference
        // again.
        return dark
    }
}

package net.jallezo.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import net.jallezo.app.MainActivity

/**
 * Launcher-icon variants as Android activity-aliases.
 *
 * Exactly one alias is enabled and acts as the launcher entry point;
 * switching the icon flips the enabled states of the aliases.
 */
object AppIcon {
    const val DEFAULT = "default"
    const val CALCULATOR = "calculator"
    val ALL = listOf(DEFAULT, CALCULATOR)

    // The aliases live in MainActivity's package.
    private val NAMESPACE = MainActivity::class.java.name.substringBeforeLast('.')
    /**
     * Aliases are appended to NAMESPACE, e.g. net.jallezo.app + .LauncherDefault gives
     * net.jallezo.app.LauncherDefault.
     */
    private const val DEFAULT_ALIAS = ".LauncherDefault"

    // Calculator alias per explicit app language; the null key is the
    // fallback when no supported language is set.
    private val CALCULATOR_ALIASES = mapOf(
        null to ".LauncherCalculator",
        "de" to ".LauncherCalculatorDe",
        "en" to ".LauncherCalculatorEn",
    )
    private val ALL_ALIASES = listOf(DEFAULT_ALIAS) + CALCULATOR_ALIASES.values

    /** The alias that represents [icon] in the current language. */
    private fun alias(context: Context, icon: String): String =
        if (icon == CALCULATOR) {
            // explicit() yields de, en or null, all keys here; the fallback covers any other
            // result.
            CALCULATOR_ALIASES[AppLanguage.explicit(context)] ?: CALCULATOR_ALIASES.getValue(null)
        } else {
            DEFAULT_ALIAS
        }

    private fun component(context: Context, alias: String): ComponentName =
        ComponentName(context.packageName, "$NAMESPACE$alias")

    /** Whether the component is enabled; an untouched state counts as
     *  `defaultEnabled`. */
    private fun isEnabled(pm: PackageManager, component: ComponentName, defaultEnabled: Boolean): Boolean =
        when (pm.getComponentEnabledSetting(component)) {
            // DEFAULT means the state was never set at runtime; every disabled state,
            // user-disabled included, reads as false.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> defaultEnabled
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            else -> false
        }

    /** Every alias this package has enabled. */
    private fun enabledAliases(context: Context): List<String> {
        val pm = context.packageManager
        // Only the default alias counts as enabled while untouched, so untouched calculator
        // aliases read as disabled.
        return ALL_ALIASES.filter { alias ->
            isEnabled(pm, component(context, alias), defaultEnabled = alias == DEFAULT_ALIAS)
        }
    }

    /** The effective variant: calculator if any calculator alias is enabled. */
    fun current(context: Context): String =
        if (enabledAliases(context).any { it in CALCULATOR_ALIASES.values }) CALCULATOR else DEFAULT

    /** Switches the calculator icon to the alias of the current language,
     *  unless exactly that alias is already the only one enabled. */
    fun refreshForLanguage(context: Context) {
        // Only the calculator icon varies by language; the default alias is the same in every
        // language.
        if (current(context) != CALCULATOR) return
        val enabled = enabledAliases(context)
        // Compared as a list, so an extra enabled alias next to the right one still forces a full
        // set.
        if (enabled == listOf(alias(context, CALCULATOR))) return
        set(context, CALCULATOR)
    }

    fun set(context: Context, icon: String) {
        // Throws IllegalArgumentException for names outside ALL.
        require(icon in ALL) { "unknown icon $icon" }
        val pm = context.packageManager
        val target = alias(context, icon)
        // The target is enabled before the others are disabled, so no launcher alias is ever left
        // without an enabled one.
        pm.setComponentEnabledSetting(
            component(context, target),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        for (other in ALL_ALIASES) {
            if (other == target) continue
            pm.setComponentEnabledSetting(
                component(context, other),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }

    /** Plain launcher intent for MainActivity. */
    fun launchIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
}

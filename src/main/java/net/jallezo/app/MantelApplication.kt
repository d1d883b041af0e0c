package net.jallezo.app

import android.app.Application
import android.content.res.Configuration
import android.os.LocaleList
import com.wireguard.android.backend.GoBackend
import net.jallezo.app.vpn.AppIcon
import net.jallezo.app.vpn.TunnelManager
import net.jallezo.app.vpn.TunnelUi

class MantelApplication : Application() {

    // onConfigurationChanged fires for every configuration change; only a
    // change of the locales warrants a refresh.
    private var lastLocales: LocaleList? = null

    override fun onCreate() {
        super.onCreate()
        // Seeded with the startup locales so the first unrelated configuration change does not
        // count as a language change.
        lastLocales = resources.configuration.locales
        // GoBackend invokes this when the system triggers the always-on VPN.
        GoBackend.setAlwaysOnCallback { TunnelManager.get(this).onAlwaysOnTriggered() }
        // Reconcile the launcher alias with the current language, off the
        // main thread.
        Thread { runCatching { AppIcon.refreshForLanguage(this) } }.start()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // LocaleList equality compares entries in order, so reordering the same languages still
        // counts as a change.
        if (newConfig.locales == lastLocales) return
        lastLocales = newConfig.locales
        TunnelUi.onLanguageChanged(this, TunnelManager.get(this).status)
        // Off the main thread: this callback must not block.
        Thread { runCatching { AppIcon.refreshForLanguage(this) } }.start()
    }
}

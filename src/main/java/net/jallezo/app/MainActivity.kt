/*
 * Hosts the Capacitor bridge with the VPN plugin registered, and paints the window and splash
 * screen to match the stored theme.
 */
package net.jallezo.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import net.jallezo.app.vpn.AppTheme
import net.jallezo.app.vpn.MantelVpnPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, which builds the bridge that loads registered plugins.
        registerPlugin(MantelVpnPlugin::class.java)
        super.onCreate(savedInstanceState)
        // Posted so theming runs after onCreate returns, once the bridge's WebView can exist.
        window.decorView.post { AppTheme.apply(this, bridge?.webView, AppTheme.stored(this)) }
        // Align the splash with the stored theme. Best-effort: failures are ignored.
        runCatching { AppTheme.syncSplash(this, AppTheme.stored(this)) }
    }
}

package net.jallezo.app.vpn

import android.app.PendingIntent

/**
 * Callers must stay on API 34 or later, where the PendingIntent overload exists.
 */
object TileActivityLauncher {
    // Starts the activity behind the pending intent and collapses the
    // quick-settings panel (API 34 overload).
    fun startActivityAndCollapse(
        service: MantelTileService,
        intent: PendingIntent,
    ) {
        // The PendingIntent overload of this method exists only from API 34.
        service.startActivityAndCollapse(intent)
    }
}

package net.jallezo.app.vpn

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import net.jallezo.app.R

/**
 * Quick settings tile for the tunnel.
 *
 * The tile registers a listener on TunnelManager directly and re-renders
 * on the main thread whenever the status changes. When a VPN consent is
 * still required or there is no saved tunnel, a tap opens the app instead.
 */
class MantelTileService : TileService() {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Status callbacks may come from any thread, while tile updates are posted to the main looper.
     */
    private val listener: (TunnelStatus) -> Unit = {
        mainHandler.post { render() }
    }

    override fun onStartListening() {
        super.onStartListening()
        // The listener exists only between start and stop listening; removal in onStopListening
        // keeps the singleton from holding this service.
        TunnelManager.get(this).addListener(listener)
        render()
    }

    override fun onStopListening() {
        TunnelManager.get(this).removeListener(listener)
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val manager = TunnelManager.get(this)
        when {
            manager.status.isActive -> manager.stop()
            // prepare returns null only when VPN consent is already granted; without consent or a
            // saved tunnel the tap falls through to opening the app.
            VpnService.prepare(this) == null && manager.hasSavedTunnel() -> {
                // Show the transition immediately so the tap visibly registers.
                qsTile?.apply {
                    // The tile is marked active before startSaved so the tap shows at once; the
                    // listener later replaces this with the real status.
                    state = Tile.STATE_ACTIVE
                    // Tile subtitles exist only from API 29 onward.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        subtitle = AppLanguage.localized(this@MantelTileService)
                            .getString(R.string.tile_connecting)
                    }
                    updateTile()
                }
                manager.startSaved("tile")
            }
            // On the lock screen, unlock first and then open the app.
            isLocked() -> unlockAndRun { openApp() }
            else -> openApp()
        }
    }

    private fun render() {
        val tile = qsTile ?: return
        val status = TunnelManager.get(this).status
        val localized = AppLanguage.localized(this)
        tile.label = localized.getString(R.string.app_name)
        tile.state = if (status.isActive) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An "up" tunnel shows its own label when non-blank; any unknown state reads as
            // disconnected.
            tile.subtitle = when (status.state) {
                TunnelStatus.STATE_UP -> status.label?.takeIf { it.isNotBlank() }
                    ?: localized.getString(R.string.tile_connected)
                TunnelStatus.STATE_CONNECTING -> localized.getString(R.string.tile_connecting)
                else -> localized.getString(R.string.tile_disconnected)
            }
        }
        tile.updateTile()
    }

    private fun openApp() {
        val launch = AppIcon.launchIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // From API 34 startActivityAndCollapse takes a PendingIntent; older levels use the
            // Intent overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34 adds a PendingIntent-based startActivityAndCollapse.
                val pending = PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE,
                )
                startActivityAndCollapse(pending)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(launch)
            }
        } catch (e: Exception) {
            // A failed launch is only logged so the tile click itself never crashes.
            Log.w("MantelTile", "could not open app", e)
        }
    }

}

package net.jallezo.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles the "Disconnect" action on the notification.
 * Routed through TunnelManager; goAsync() keeps the receiver alive while the
 * blocking stop runs on a background thread.
 */
class TunnelActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored so the receiver cannot trigger a stop by mistake.
        if (intent.action != TunnelUi.ACTION_DISCONNECT) return
        val pending = goAsync()
        val manager = TunnelManager.get(context)
        Thread {
            try {
                // Blocks until the stop completes; this must stay off the main thread.
                manager.stop().get()
            } catch (e: Exception) {
                Log.w("MantelTunnelUi", "disconnect from notification failed", e)
            } finally {
                // finish() runs on every path, or the pending broadcast would never be released.
                pending.finish()
            }
        }.start()
    }
}

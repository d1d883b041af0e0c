/*
 * Mirrors tunnel state into the ongoing status notification and the Quick Settings tile. State,
 * stats and language callbacks all end in post, which rebuilds the whole notification, or in a
 * cancel when the tunnel goes down. lastStatsText is shared between post and onStatsChanged, so
 * stats updates that would show the same text do not repost.
 */
package net.jallezo.app.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale
import net.jallezo.app.R

/**
 * Keeps the VPN status notification and the Quick Settings tile in step
 * with tunnel state changes and traffic stats.
 */
object TunnelUi {
    private const val NOTIFICATION_ID = 1
    const val ACTION_DISCONNECT = "net.jallezo.app.action.DISCONNECT"
    private const val TAG = "MantelTunnelUi"

    /** Last posted stats line; null forces the next stats change to post. */
    private var lastStatsText: String? = null

    /**
     * Every state change refreshes the tile. Only the up and down states touch the notification,
     * and clearing lastStatsText means the next stats change always posts.
     */
    fun onStateChanged(context: Context, status: TunnelStatus) {
        requestTileUpdate(context)
        if (status.state == TunnelStatus.STATE_UP) {
            lastStatsText = null
            post(context, status)
        } else if (status.state == TunnelStatus.STATE_DOWN) {
            lastStatsText = null
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
    }

    fun onStatsChanged(context: Context, status: TunnelStatus) {
        val ctx = AppLanguage.localized(context)
        val statsText = statsText(ctx, status)
        // post is what updates lastStatsText, so this text is compared with the last one actually
        // built.
        if (statsText == lastStatsText) return
        post(context, status)
    }

    /**
     * Recreating the channel with the same ID renames it in the new language, and onStateChanged
     * then reposts the text for the up state.
     */
    fun onLanguageChanged(context: Context, status: TunnelStatus) {
        lastStatsText = null
        updateChannel(context)
        onStateChanged(context, status)
    }

    fun requestTileUpdate(context: Context) {
        // Any failure is only logged, so a tile refresh never breaks the caller.
        try {
            TileService.requestListeningState(context, ComponentName(context, MantelTileService::class.java))
        } catch (e: Exception) {
            Log.d(TAG, "requestListeningState: ${e.javaClass.simpleName}")
        }
    }

    private const val CHANNEL_ID = "vpn_status"

    private fun updateChannel(context: Context) {
        // A null system service skips the channel update silently.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val ctx = AppLanguage.localized(context)
        val channel = NotificationChannel(
            CHANNEL_ID,
            ctx.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = ctx.getString(R.string.notification_channel_description)
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun post(context: Context, status: TunnelStatus) {
        val notificationManager = NotificationManagerCompat.from(context)
        // Returning here leaves lastStatsText unchanged, so the next stats change tries to post
        // again.
        if (!notificationManager.areNotificationsEnabled()) return

        updateChannel(context)
        val ctx = AppLanguage.localized(context)
        val openIntent = AppIcon.launchIntent(context).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Request codes 0 and 1 keep the open and disconnect intents as separate PendingIntents,
        // and FLAG_UPDATE_CURRENT reuses each one across reposts.
        val openPending = PendingIntent.getActivity(context, 0, openIntent, flags)
        val disconnectPending = PendingIntent.getBroadcast(
            context, 1,
            Intent(context, TunnelActionReceiver::class.java).setAction(ACTION_DISCONNECT),
            flags,
        )

        val label = status.label?.takeIf { it.isNotBlank() }
        val statsText = statsText(ctx, status)
        // Recorded before notify, so a post that throws SecurityException still counts as posted
        // for deduplication.
        lastStatsText = statsText

        val title = when {
            // Staleness is checked first, so an interrupted tunnel shows the interrupted title
            // even when it has a label.
            status.isStale(System.currentTimeMillis()) -> ctx.getString(R.string.notification_title_interrupted)
            label != null -> ctx.getString(R.string.notification_title_connected_to, label)
            else -> ctx.getString(R.string.notification_title_connected)
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_mantel)
            .setContentTitle(title)
            .setContentText(statsText)
            .setContentIntent(openPending)
            .addAction(0, ctx.getString(R.string.notification_action_disconnect), disconnectPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(true)
            .setUsesChronometer(status.startedAt != null)
        // With a start time set, the chronometer counts up from that moment. Without one, "when"
        // is simply the time of this post.
        builder.setWhen(status.startedAt ?: System.currentTimeMillis())
        val notification = builder
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        try {
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (error: SecurityException) {
            Log.w(TAG, "notification not allowed", error)
        }
    }

    private fun statsText(ctx: Context, status: TunnelStatus): String {
        val now = System.currentTimeMillis()
        return when {
            // The order matters: stale wins over everything, and no handshake yet shows the
            // waiting text instead of byte counts.
            status.isStale(now) -> ctx.getString(R.string.notification_interrupted)
            status.lastHandshakeAt == null -> ctx.getString(R.string.notification_waiting)
            else -> {
                // The first configured locale formats the decimal separator, with the JVM default
                // used when there is none.
                val locale = ctx.resources.configuration.locales.get(0) ?: Locale.getDefault()
                "↓ ${formatBytes(status.rxBytes, locale)} · ↑ ${formatBytes(status.txBytes, locale)}"
            }
        }
    }

    private fun formatBytes(bytes: Long, locale: Locale): String {
        // Below 1024 the raw count is shown, for example "512 B".
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var index = 0
        // Divides until the value is under 1024 or TB is reached. For example, 5,000,000 bytes
        // gives 4882.8 KB and then 4.77 MB.
        while (value >= 1024.0 && index < units.lastIndex) {
            value /= 1024.0
            index++
        }
        // Values under 10 keep one decimal, so 4.77 becomes "4.8 MB". Larger values are rounded,
        // so 10240 bytes is "10 KB".
        val pattern = if (value < 10) "%.1f %s" else "%.0f %s"
        return String.format(locale, pattern, value, units[index])
    }
}

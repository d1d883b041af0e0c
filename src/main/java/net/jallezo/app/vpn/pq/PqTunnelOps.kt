package net.jallezo.app.vpn.pq

import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.net.UnknownHostException

/**
 * What [PqTunnelFlow] needs from the live tunnel backend.
 */
interface PqTunnelOps {
    /**
     * Wall-clock time by default; all flow deadlines compare against this, so an override must be
     * consistent.
     */
    fun now(): Long = System.currentTimeMillis()

    /** Applies [config] to the tunnel. */
    fun apply(config: Config)

    /** Throws if the tunnel setup was cancelled. */
    fun checkCancelled()

    /** Latest-handshake timestamp (ms) for [peer], or 0 when it never handshook. */
    fun latestHandshakeMillis(peer: Key): Long

    /** Blocks for [ms] milliseconds. */
    @Throws(InterruptedException::class)
    fun sleep(ms: Long)

    /** A PQ exchange transport for [identity]. */
    @Throws(UnknownHostException::class)
    fun transport(identity: PqConfigs.Identity): PqTransport
}

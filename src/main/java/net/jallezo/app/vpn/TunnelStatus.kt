package net.jallezo.app.vpn

data class TunnelStatus(
    val state: String = STATE_DOWN,
    val nodeId: String? = null,
    val label: String? = null,
    /** Epoch millis when the tunnel was brought up. */
    val startedAt: Long? = null,
    /** Epoch millis of the latest peer handshake; null before the first one. */
    val lastHandshakeAt: Long? = null,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val endpoint: String? = null,
    val error: String? = null,
    val errorCode: String? = null,
    val quantum: String = QUANTUM_OFF,
) {
    /**
     * Connecting counts as active; only STATE_DOWN does not.
     */
    val isActive: Boolean get() = state != STATE_DOWN

    /**
     * True when the tunnel is up but no first handshake arrived within the
     * grace window, or the last handshake is older than STALE_HANDSHAKE_MS.
     */
    fun isStale(now: Long): Boolean {
        // Only an up tunnel can be stale; connecting and down never are.
        if (state != STATE_UP) return false
        val handshake = lastHandshakeAt
        return if (handshake != null) {
            now - handshake > STALE_HANDSHAKE_MS
        } else {
            // Without a start time, missing handshakes never count as stale.
            startedAt != null && now - startedAt > HANDSHAKE_GRACE_MS
        }
    }

    companion object {
        const val STATE_DOWN = "down"
        const val STATE_CONNECTING = "connecting"
        const val STATE_UP = "up"

        const val QUANTUM_OFF = "off"

        const val QUANTUM_NEGOTIATING = "negotiating"

        const val QUANTUM_ACTIVE = "active"

        /** Age after which the last handshake counts as stale. */
        const val STALE_HANDSHAKE_MS = 180_000L

        /** Grace for a first handshake after the tunnel comes up. */
        const val HANDSHAKE_GRACE_MS = 30_000L
    }
}

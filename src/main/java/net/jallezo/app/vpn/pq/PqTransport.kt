package net.jallezo.app.vpn.pq

import java.io.IOException

/**
 * Moves one connect-exchange-close round of the PQ codec: send [request], read one response
 * frame, close.
 */
interface PqTransport {
    /**
     * Each call opens its own connection; a caller retrying must call again rather than reuse a
     * stream.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun roundTrip(
        request: ByteArray,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): ByteArray
}

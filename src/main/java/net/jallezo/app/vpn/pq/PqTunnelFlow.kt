package net.jallezo.app.vpn.pq

import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.security.NoSuchAlgorithmException

/**
 * The PQ exchange and tunnel bring-up sequence:
 *
 *  - phase 1: the node peer replaced by a throwaway blackhole key;
 *  - the exchange with up to 3 attempts and backoff pauses, all inside one 20 s budget;
 *  - phase 2: the real peer with the negotiated PSK;
 *  - completion = a fresh handshake with the node key (8 s wait) and an active status
 *    reported by the node. Failures surface as a [PqFailure] with a stable `pq_*` code
 *    (never raw exception text).
 */
internal class PqTunnelFlow(
    /** Backend operations used by the flow. */
    private val ops: PqTunnelOps,
    /** Builds the exchange from a transport. */
    private val exchangeFactory: (PqTransport) -> PqExchange = ::PqExchange,
    /** Generates the throwaway phase-1 blackhole key (see [PqConfigs.phase1]). */
    private val blackholeKey: () -> Key = { KeyPair().publicKey },
    /** Resolves a stable `pq_*` error code to its operator-facing text. */
    private val messages: (String) -> String = { it },
) {
    /** Attempts used by the last run. */
    var attempts = 0
        private set

    class Result(
        /** The PQ session public key now bound to the tunnel. */
        val sessionKey: Key,
        val attempts: Int,
    )

    /**
     * Runs the PQ setup over the plain [base] config.
     * Throws [PqFailure] with a stable `pq_*` code on failure.
     */
    fun run(base: Config): Result {
        val identity =
            try {
                PqConfigs.identity(base)
            } catch (e: IllegalArgumentException) {
                // A base config without the required identity fields fails with the generic code
                // instead of leaking the parse message.
                throw fail(PqErrors.FAILED, e)
            }

        // Phase 1: blackhole peer in place of the node.
        ops.apply(PqConfigs.phase1(base, blackholeKey()))

        /**
         * The exchange is created after phase 1 is applied, so its traffic runs while the node
         * peer is blackholed.
         */
        val exchange = exchangeFactory(ops.transport(identity))
        val outcome = negotiate(exchange, identity)
        val pskKey =
            try {
                Key.fromBytes(outcome.psk)
            } finally {
                // The raw PSK bytes are zeroed whether or not Key.fromBytes succeeds; only the Key
                // object keeps the secret.
                outcome.psk.fill(0)
            }

        // Re-check cancellation immediately before adding the real peer.
        ops.checkCancelled()

        // Phase 2: the real peer with the negotiated PSK.
        val switchedAt = ops.now()
        ops.apply(PqConfigs.phase2(base, outcome.sessionKeyPair, pskKey))

        awaitHandshake(identity.nodeKey, switchedAt)

        // Give the node a short moment to promote the session before asking for its status.
        ops.sleep(STATUS_DELAY_MS)
        /**
         * The same exchange is reused; each status call is its own round trip.
         */
        awaitActive(exchange, outcome.sessionKeyPair.publicKey.bytes)

        return Result(outcome.sessionKeyPair.publicKey, attempts)
    }

    /** Up to three attempts inside one bounded exchange budget. */
    @Throws(InterruptedException::class, NoSuchAlgorithmException::class, PqFailure::class)
    private fun negotiate(
        exchange: PqExchange,
        identity: PqConfigs.Identity,
    ): PqExchange.Outcome.Success {
        val deadline = ops.now() + EXCHANGE_BUDGET_MS
        val nodePublicKey = identity.nodeKey.bytes
        val clientKey = identity.clientKey.bytes
        val clientIpv4 = identity.tunnelIpv4.address
        var failureCode = PqErrors.FAILED

        for (attempt in 1..MAX_ATTEMPTS) {
            ops.checkCancelled()
            val remaining = deadline - ops.now()
            // Once the budget is spent no further attempt starts; failureCode keeps the last
            // attempt's reason.
            if (remaining <= 0L) break
            // Recorded before the attempt so a thrown failure still reports how many attempts
            // began.
            attempts = attempt
            var pauseMs = backoffMs(attempt)
            when (
                val result =
                    exchange.attempt(
                        nodeKey = nodePublicKey,
                        clientKey = clientKey,
                        tunnelIpv4 = clientIpv4,
                        connectTimeoutMs = minOf(PqExchange.CONNECT_TIMEOUT_MS.toLong(), remaining).toInt(),
                        readTimeoutMs = minOf(PqExchange.RESPONSE_TIMEOUT_MS.toLong(), remaining).toInt(),
                    )
            ) {
                is PqExchange.Outcome.Success -> return result

                PqExchange.Outcome.Mismatch -> {
                    failureCode = PqErrors.MISMATCH
                }

                is PqExchange.Outcome.NodeError -> {
                    when (result.code) {
                        // These errors mean the node cannot do this exchange at all, so retrying
                        // is pointless and the loop aborts at once.
                        PqProtocol.ERR_UNSUPPORTED_VERSION,
                        PqProtocol.ERR_UNSUPPORTED_KEM,
                        PqProtocol.ERR_NOT_AVAILABLE,
                        -> throw fail(PqErrors.UNSUPPORTED)

                        PqProtocol.ERR_RATE_LIMITED, PqProtocol.ERR_BUSY -> {
                            // Obey retry_after but keep the total budget bounded.
                            val retryMs = result.retryAfterSeconds * 1000L
                            // If waiting out retry_after would reach the deadline, the flow gives
                            // up now instead of sleeping past the budget.
                            if (ops.now() + retryMs >= deadline) throw fail(PqErrors.FAILED)
                            failureCode = PqErrors.FAILED
                            // The pause is the longer of backoff and retry_after; e.g. attempt 1
                            // with retry 2 s pauses 2000 ms, not 500.
                            pauseMs = maxOf(pauseMs, retryMs)
                        }

                        else -> {
                            failureCode = PqErrors.FAILED
                        }
                    }
                }

                is PqExchange.Outcome.Failed -> {
                    failureCode = PqErrors.FAILED
                }
            }
            // No sleep after the last attempt, and no sleep that would end at or past the
            // deadline.
            if (attempt == MAX_ATTEMPTS || ops.now() + pauseMs >= deadline) break
            ops.sleep(pauseMs)
        }
        throw fail(failureCode)
    }

    /**
     * Waits (≤8 s) for a WireGuard handshake with the node no older than one second before
     * the phase-2 switch.
     */
    @Throws(InterruptedException::class, PqFailure::class)
    private fun awaitHandshake(
        nodeKey: Key,
        switchedAt: Long,
    ) {
        // One second of slack allows a handshake recorded just before the switch, e.g. switchedAt
        // 10000 accepts 9000 onward.
        val freshness = switchedAt - 1000
        val deadline = ops.now() + HANDSHAKE_TIMEOUT_MS
        while (true) {
            ops.checkCancelled()
            val handshakeAt = ops.latestHandshakeMillis(nodeKey)
            // Zero means no handshake ever, so it never passes even if freshness is not positive.
            if (handshakeAt > 0L && handshakeAt >= freshness) return
            if (ops.now() >= deadline) throw fail(PqErrors.NOT_ACTIVE)
            ops.sleep(POLL_MS)
        }
    }

    /** Polls the node status (≤4 s in total) until the session key is reported active. */
    @Throws(InterruptedException::class, PqFailure::class)
    private fun awaitActive(
        exchange: PqExchange,
        sessionKey: ByteArray,
    ) {
        val deadline = ops.now() + STATUS_TIMEOUT_MS
        while (true) {
            ops.checkCancelled()
            val remaining = deadline - ops.now()
            if (remaining <= 0L) throw fail(PqErrors.NOT_ACTIVE)
            // The whole remaining status budget is passed as both connect and read timeout.
            when (val outcome = exchange.status(sessionKey, remaining.toInt(), remaining.toInt())) {
                is PqExchange.StatusOutcome.State -> {
                    when (outcome.state) {
                        PqProtocol.STATE_ACTIVE -> {
                            return
                        }

                        PqProtocol.STATE_PENDING -> {} // not yet promoted; keep polling within the timeout

                        else -> {
                            // Any state other than pending or active, including none, ends the
                            // wait at once.
                            throw fail(PqErrors.NOT_ACTIVE)
                        }
                    }
                }
                is PqExchange.StatusOutcome.NodeError -> {
                    // Not-available is final; other node errors such as busy are retried until the
                    // timeout.
                    if (outcome.code == PqProtocol.ERR_NOT_AVAILABLE) throw fail(PqErrors.NOT_ACTIVE)
                    // Other node errors: keep polling within the timeout.
                }
                is PqExchange.StatusOutcome.Failed -> {} // status request failed; keep polling within the timeout
            }
            // Stops before a sleep that would reach the deadline rather than polling once more too
            // late.
            if (ops.now() + POLL_MS >= deadline) throw fail(PqErrors.NOT_ACTIVE)
            ops.sleep(POLL_MS)
        }
    }

    // Attempts beyond the pause table get no pause; attempt 1 gives 500 ms, attempt 2 gives 1000
    // ms.
    private fun backoffMs(attempt: Int): Long = PAUSES_MS.getOrElse(attempt - 1) { 0L }

    private fun fail(
        code: String,
        cause: Throwable? = null,
    ): PqFailure = PqFailure(code, messages(code), cause)

    companion object {
        const val EXCHANGE_BUDGET_MS = 20_000L
        const val HANDSHAKE_TIMEOUT_MS = 8_000L
        const val POLL_MS = 250L
        const val MAX_ATTEMPTS = 3
        const val STATUS_DELAY_MS = 300L
        const val STATUS_TIMEOUT_MS = 4_000L

        /** Backoff pauses between attempts 1→2 and 2→3. */
        val PAUSES_MS = longArrayOf(500L, 1000L)
    }
}

package net.jallezo.app.vpn.pq

import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.security.SecureRandom

/**
 * Request/response exchanges with the node over [transport]: the PQ hello attempt and the
 * status query.
 */
internal class PqExchange(
    private val transport: PqTransport,
    private val sessionKeys: () -> KeyPair = { KeyPair() },
    private val kemKeys: () -> PqCrypto.KemKeyPair = { PqCrypto.generateKemKeyPair(SecureRandom()) },
) {

    sealed class Outcome {
        /** PSK ready: [sessionKeyPair] is the WireGuard session keypair, [psk] the derived
         * preshared key. */
        class Success(val sessionKeyPair: KeyPair, val psk: ByteArray) : Outcome()

        /** Reply received but its `confirm` did not match the derived one. */
        object Mismatch : Outcome()

        /** Transport/IO failure or a malformed reply ([PqProtocol.MalformedException] is an
         * [IOException]). */
        class Failed(val cause: IOException) : Outcome()

        /** The node answered with an `Error` frame. */
        data class NodeError(val code: Int, val retryAfterSeconds: Int) : Outcome()
    }

    fun attempt(
        nodeKey: ByteArray,
        clientKey: ByteArray,
        tunnelIpv4: ByteArray,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = RESPONSE_TIMEOUT_MS,
    ): Outcome {
        // A new session keypair and a new KEM keypair are created on every attempt; on any
        // non-Success outcome the session keypair is simply dropped.
        val sessionKeyPair = sessionKeys()
        val clientSessPub = sessionKeyPair.publicKey.bytes
        val kem = kemKeys()

        val reply = try {
            val response = transport.roundTrip(PqProtocol.encodeHello(clientSessPub, kem.ek), connectTimeoutMs, readTimeoutMs)
            // Decode errors are IOExceptions, so a malformed reply is caught here together with
            // transport failures and still destroys the KEM key.
            PqProtocol.decode(response, PqProtocol.TYPE_RESPONSE)
        } catch (e: IOException) {
            kem.destroy()
            return Outcome.Failed(e)
        }

        if (reply is PqProtocol.Reply.Error) {
            val outcome = Outcome.NodeError(reply.code, reply.retryAfterSeconds)
            kem.destroy()
            return outcome
        }
        // Any other valid reply kind, such as Status, counts as malformed for a hello.
        if (reply !is PqProtocol.Reply.Response) {
            val outcome = Outcome.Failed(PqProtocol.MalformedException("unexpected reply"))
            kem.destroy()
            return outcome
        }

        // The KEM private key is destroyed right after decapsulation, even if it throws.
        val ss = try {
            PqCrypto.decapsulate(kem, reply.ciphertext)
        } finally {
            kem.destroy()
        }
        val hash = PqCrypto.transcript(nodeKey, clientKey, clientSessPub, tunnelIpv4, kem.ek, reply.ciphertext)
        val derived = PqCrypto.derive(ss, hash)
        // ss is wiped as soon as it has been used for derivation, before the confirm check, so
        // neither return path leaves it in memory.
        ss.fill(0)
        if (!PqCrypto.constantTimeEquals(derived.confirm, reply.confirm)) {
            derived.wipe()
            return Outcome.Mismatch
        }
        // Copy out the PSK before wiping the derived material.
        val psk = derived.psk.copyOf()
        derived.wipe()
        return Outcome.Success(sessionKeyPair, psk)
    }

    /**
     * State query for [sessionKey]. The `Status` reply must echo the requested key byte for byte,
     * else it is treated as a protocol failure.
     */
    fun status(
        sessionKey: ByteArray,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): StatusOutcome {
        val reply = try {
            val response = transport.roundTrip(PqProtocol.encodeStatusRequest(sessionKey), connectTimeoutMs, readTimeoutMs)
            PqProtocol.decode(response, PqProtocol.TYPE_STATUS_RESPONSE)
        } catch (e: IOException) {
            return StatusOutcome.Failed(e)
        }
        if (reply is PqProtocol.Reply.Error) return StatusOutcome.NodeError(reply.code, reply.retryAfterSeconds)
        if (reply !is PqProtocol.Reply.Status) {
            return StatusOutcome.Failed(PqProtocol.MalformedException("unexpected reply"))
        }
        // Checking the echo keeps a state for some other session from being taken as the answer
        // for this one.
        if (!reply.sessionKey.contentEquals(sessionKey)) {
            return StatusOutcome.Failed(PqProtocol.MalformedException("status echo mismatch"))
        }
        return StatusOutcome.State(reply.state)
    }

    sealed class StatusOutcome {
        /** The node's current state for the requested session key. */
        data class State(val state: Int) : StatusOutcome()

        /** The node answered with an `Error` frame. */
        data class NodeError(val code: Int, val retryAfterSeconds: Int) : StatusOutcome()

        /** Transport/IO failure, a malformed reply, or a session key echo mismatch. */
        class Failed(val cause: IOException) : StatusOutcome()
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 4_000
        const val RESPONSE_TIMEOUT_MS = 6_000
    }
}

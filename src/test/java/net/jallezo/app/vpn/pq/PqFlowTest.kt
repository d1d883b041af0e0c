/*
 * Drives PqTunnelFlow with an Ops fake that owns the clock, the cancel flag, the reported
 * handshake time and the transport. The fake records each sleep and each applied config, so
 * retries and pacing can be checked by value. replies hands out queued frames in order, and
 * removeFirst throws if the flow asks for more. One test answers through a Node instead of canned
 * frames. The frame codec and the phase configs are tested directly.
 */
package net.jallezo.app.vpn.pq

import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.net.InetAddress
import java.util.ArrayDeque
import net.jallezo.host.Node
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PqTunnelFlow's branches with fakes of its ports; the wire codec and the phase configs. */
@RunWith(RobolectricTestRunner::class)
class PqFlowTest {
    private val client = KeyPair()
    private val node = KeyPair()
    private val base = Config.parse(BufferedReader(StringReader(
        "[Interface]\nPrivateKey = ${client.privateKey.toBase64()}\nAddress = 127.0.0.2/32\n\n[Peer]\n" +
            "PublicKey = ${node.publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0, 10.0.0.0/8\nEndpoint = 127.0.0.1:1\n",
    )))

    /**
     * sleep advances the clock by the time slept, so the flow reaches its time limits without real
     * waiting.
     */
    private inner class Ops(val transport: PqTransport) : PqTunnelOps {
        var clock = 1_000_000L
        var handshakeAt = 0L
        var cancelled = false
        val sleeps = mutableListOf<Long>()
        val applied = mutableListOf<Config>()
        override fun now() = clock
        override fun apply(config: Config) { applied += config }
        override fun checkCancelled() { if (cancelled) throw PqCancelled() }
        override fun latestHandshakeMillis(peer: Key) = handshakeAt
        override fun sleep(ms: Long) { sleeps += ms; clock += ms }
        override fun transport(identity: PqConfigs.Identity) = transport
    }

    private fun transport(answer: (ByteArray) -> ByteArray) = object : PqTransport {
        override fun roundTrip(request: ByteArray, connectTimeoutMs: Int, readTimeoutMs: Int) = answer(request)
    }

    private fun replies(vararg frames: ByteArray): PqTransport {
        val queue = ArrayDeque(frames.toList())
        return transport { queue.removeFirst() }
    }

    private fun error(code: Int, retry: Int = 0) = PqProtocol.frame(PqProtocol.TYPE_ERROR, PqProtocol.u16(code), PqProtocol.u16(retry))

    /**
     * Runs the flow expecting a PqFailure, and returns the failure's code with the flow so its
     * attempts can be read afterwards.
     */
    private fun fails(ops: Ops): Pair<String, PqTunnelFlow> {
        val flow = PqTunnelFlow(ops)
        return assertThrows(PqFailure::class.java) { flow.run(base) }.code to flow
    }

    @Test
    fun aConfirmThatDoesNotMatchFailsAfterThreeAttempts() {
        // A response frame that decodes but holds only filler bytes.
        val forged = PqProtocol.frame(PqProtocol.TYPE_RESPONSE, PqProtocol.u16(1), ByteArray(1088) { 7 }, ByteArray(32))
        val ops = Ops(replies(forged, forged, forged))
        val (code, flow) = fails(ops)
        assertEquals("pq_mismatch", code)
        assertEquals(3, flow.attempts)
        // Three attempts with two waits between them, the wait doubling from 500 ms.
        assertEquals(listOf(500L, 1000L), ops.sleeps)
    }

    @Test
    fun nodeErrorsEndOrPaceTheExchange() {
        // An unsupported KEM and a node that is not available both end after one attempt as
        // pq_unsupported.
        for (unsupported in listOf(PqProtocol.ERR_UNSUPPORTED_KEM, PqProtocol.ERR_NOT_AVAILABLE)) {
            val (code, flow) = fails(Ops(replies(error(unsupported))))
            assertEquals("pq_unsupported", code)
            assertEquals(1, flow.attempts)
        }
        // Busy with retry-after 2 s waits 2 s; a retry-after past the 20 s budget gives up at once.
        val ops = Ops(replies(error(PqProtocol.ERR_BUSY, 2), error(PqProtocol.ERR_RATE_LIMITED, 30)))
        assertEquals("pq_failed", fails(ops).first)
        assertEquals(listOf(2000L), ops.sleeps)
    }

    @Test
    fun theSessionMustHandshakeAndBeReportedActive() {
        // The Node answers each request in-process through respond.
        val responder = Node(node, client.publicKey, InetAddress.getByName("127.0.0.2"), port = 0)
        val transport = transport { responder.respond(it, InetAddress.getByName("127.0.0.2")) }
        responder.use {
            // No handshake after the switch to phase 2.
            val silent = Ops(transport)
            assertEquals("pq_not_active", fails(silent).first)
            // Two applied configs: the flow reached phase 2 before giving up.
            assertEquals(2, silent.applied.size)
            // A handshake, but the node keeps the session pending.
            val pending = Ops(transport).apply { handshakeAt = clock }
            assertEquals("pq_not_active", fails(pending).first)
            // The flow slept POLL_MS more than ten times before failing with pq_not_active.
            assertTrue(pending.sleeps.count { it == PqTunnelFlow.POLL_MS } > 10)
        }
        // With the cancel flag set, the flow throws PqCancelled rather than PqFailure and needs no
        // frame, as the queue is empty.
        val cancelled = Ops(replies()).apply { this.cancelled = true }
        assertThrows(PqCancelled::class.java) { PqTunnelFlow(cancelled).run(base) }
    }

    @Test
    fun framesThatDoNotParseAreRejected() {
        // A valid status response, from which each bad frame below is cut or altered.
        val status = PqProtocol.frame(PqProtocol.TYPE_STATUS_RESPONSE, byteArrayOf(2), ByteArray(32))
        // The bad frames are: cut to 7 bytes, a changed first byte, a changed byte 4, one byte
        // short, a response with 2 in its first u16, and an error frame with three bytes.
        val bad = listOf(
            status.copyOf(7),
            status.copyOf().also { it[0] = 'X'.code.toByte() },
            status.copyOf().also { it[4] = 2 },
            status.copyOf(status.size - 1),
            PqProtocol.frame(PqProtocol.TYPE_RESPONSE, PqProtocol.u16(2), ByteArray(1088), ByteArray(32)),
            PqProtocol.frame(PqProtocol.TYPE_ERROR, ByteArray(3)),
        )
        for (frame in bad) {
            // Frames whose byte at index 5 is the response type are decoded as responses and the
            // rest as status responses, so each is rejected for its own fault.
            val expected = if (frame.size > 8 && frame[5].toInt() == PqProtocol.TYPE_RESPONSE) PqProtocol.TYPE_RESPONSE else PqProtocol.TYPE_STATUS_RESPONSE
            assertThrows(PqProtocol.MalformedException::class.java) { PqProtocol.decode(frame, expected) }
        }
        // A valid status frame is refused where a response is expected, yet an error frame decodes
        // whatever type is expected.
        assertThrows(PqProtocol.MalformedException::class.java) { PqProtocol.decode(status, PqProtocol.TYPE_RESPONSE) }
        assertEquals(PqProtocol.Reply.Error(5, 3), PqProtocol.decode(error(5, 3), PqProtocol.TYPE_RESPONSE))
        // readFrame stops at the frame's end and leaves the trailing byte unread.
        val read = PqProtocol.readFrame(ByteArrayInputStream(status + byteArrayOf(9)))
        assertArrayEquals(status, read)
        // A frame with a 2000-byte body is over readFrame's size limit.
        val huge = PqProtocol.frame(PqProtocol.TYPE_RESPONSE, ByteArray(2000))
        assertThrows(PqProtocol.MalformedException::class.java) { PqProtocol.readFrame(ByteArrayInputStream(huge)) }
    }

    @Test
    fun phaseConfigsRouteThePqAddressToTheNode() {
        // phase1 narrows the node peer to PQ_NETWORK and adds the given key as a second peer
        // holding both allowed ranges of the base config.
        val hole = KeyPair().publicKey
        val phase1 = PqConfigs.phase1(base, hole)
        assertEquals(listOf(node.publicKey, hole), phase1.peers.map { it.publicKey })
        assertEquals(setOf(PqConfigs.PQ_NETWORK), phase1.peers[0].allowedIps)
        assertEquals(2, phase1.peers[1].allowedIps.size)

        // phase2 swaps in the session key pair and the PSK, and keeps one peer with three allowed
        // ranges and a 25 s keepalive.
        val session = KeyPair()
        val psk = Key.fromBytes(ByteArray(32) { 1 })
        val phase2 = PqConfigs.phase2(base, session, psk)
        assertEquals(session.publicKey, phase2.`interface`.keyPair.publicKey)
        val peer = phase2.peers.single()
        assertEquals(psk, peer.preSharedKey.get())
        assertEquals(3, peer.allowedIps.size)
        assertEquals(25, peer.persistentKeepalive.get())
    }
}

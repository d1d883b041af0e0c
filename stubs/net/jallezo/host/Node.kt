// Stand-in for the node (the server side of the tunnel), on loopback: its WireGuard side answers
// the engine stand-in's handshake datagram (our key, then the sender's; see GoBackend.kt) when the
// datagram names this node, comes from its client's key (or a PQ session key) and the PSK digest
// matches; its post-quantum responder speaks the wire format documented in PqProtocol/PqCrypto
// over TCP, computed here from that format (not with the app's PqCrypto): ML-KEM-768
// encapsulation, transcript, HKDF, confirm; session states none → pending → active.
// Run: see README (prints its public key and endpoint).
package net.jallezo.host

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters

/**
 * Plays a tunnel server on loopback, where a UDP listener and a TCP listener share one port, each
 * on its own daemon thread. The post-quantum reply over TCP registers a session and its derived
 * PSK. The UDP side then accepts that PSK and marks the session active, so a status query for it
 * moves from 0 to 1 to 2.
 */
class Node(
    val keyPair: KeyPair,
    private val clientKey: Key,
    private val clientIpv4: InetAddress,
    private val clientPsk: Key? = null,
    port: Int = 0,
) : AutoCloseable {
    private class Session(val psk: ByteArray) {
        @Volatile var active = false
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val udp = DatagramSocket(InetSocketAddress(LOOPBACK, port))
    private val tcp = ServerSocket(udp.localPort, 16, LOOPBACK)
    val port: Int get() = udp.localPort

    init {
        Thread(::serveWireGuard, "node-wg").apply { isDaemon = true }.start()
        Thread(::servePq, "node-pq").apply { isDaemon = true }.start()
    }

    override fun close() {
        udp.close()
        tcp.close()
    }

    private fun serveWireGuard() {
        val buffer = ByteArray(256)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { udp.receive(packet) }.getOrNull() ?: continue
            // Unlike WireGuard, whose handshake initiation is a 148-byte Noise message, this side
            // takes a 96-byte datagram of sender key, node key and SHA-256 of the PSK. It replies
            // in plaintext with the two public keys.
            if (packet.length != 96) continue
            val data = packet.data.copyOf(96)
            val sender = data.copyOfRange(0, 32)
            if (!data.copyOfRange(32, 64).contentEquals(keyPair.publicKey.bytes)) continue
            val pskDigest = data.copyOfRange(64, 96)
            val session = sessions[hex(sender)]
            val accepted = when {
                sender.contentEquals(clientKey.bytes) ->
                    pskDigest.contentEquals(sha256(clientPsk?.bytes ?: ByteArray(32)))
                session != null -> pskDigest.contentEquals(sha256(session.psk)).also { if (it) session.active = true }
                else -> false
            }
            if (!accepted) continue
            val reply = keyPair.publicKey.bytes + sender
            runCatching { udp.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    private fun servePq() {
        while (!tcp.isClosed) {
            val socket = runCatching { tcp.accept() }.getOrNull() ?: continue
            Thread({ socket.use(::answer) }, "node-pq-conn").apply { isDaemon = true }.start()
        }
    }

    private fun answer(socket: Socket) {
        socket.soTimeout = 5_000
        val input = DataInputStream(socket.getInputStream())
        val header = ByteArray(8).also(input::readFully)
        val length = ((header[6].toInt() and 0xFF) shl 8) or (header[7].toInt() and 0xFF)
        val request = header + ByteArray(length).also(input::readFully)
        socket.getOutputStream().apply { write(respond(request, socket.inetAddress)); flush() }
    }

    /** The responder's answer to one request frame that came from [source]. */
    fun respond(request: ByteArray, source: InetAddress): ByteArray {
        val payload = request.copyOfRange(8, request.size)
        return when {
            !request.copyOfRange(0, 4).contentEquals("MTPQ".toByteArray()) -> error(ERR_MALFORMED)
            request[4].toInt() != 1 -> error(ERR_UNSUPPORTED_VERSION)
            source != clientIpv4 -> error(ERR_UNKNOWN_PEER)
            request[5].toInt() == 1 -> hello(payload)
            request[5].toInt() == 3 && payload.size == 32 -> {
                val state = sessions[hex(payload)]?.let { if (it.active) 2 else 1 } ?: 0
                frame(4, byteArrayOf(state.toByte()) + payload)
            }
            else -> error(ERR_MALFORMED)
        }
    }

    private fun hello(payload: ByteArray): ByteArray {
        if (payload.size != 2 + 32 + 1184) return error(ERR_MALFORMED)
        if (payload[0].toInt() != 0 || payload[1].toInt() != 1) return error(ERR_UNSUPPORTED_KEM)
        val sessionKey = payload.copyOfRange(2, 34)
        val ek = payload.copyOfRange(34, payload.size)
        val encapsulated = MLKEMGenerator(SecureRandom())
            .generateEncapsulated(MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, ek))
        val ct = encapsulated.encapsulation
        val transcript = sha256(
            "mantel-pq-v1/transcript".toByteArray() + byteArrayOf(0, 1, 0, 1) + keyPair.publicKey.bytes +
                clientKey.bytes + sessionKey + clientIpv4.address + ek + ct,
        )
        val prk = hmac(transcript, encapsulated.secret)
        val psk = hmac(prk, "mantel-pq-v1/wireguard-psk".toByteArray() + byteArrayOf(1))
        val confirm = hmac(prk, "mantel-pq-v1/confirm".toByteArray() + byteArrayOf(1))
        sessions[hex(sessionKey)] = Session(psk)
        return frame(2, byteArrayOf(0, 1) + ct + confirm)
    }

    private fun error(code: Int) = frame(0x7F, byteArrayOf(0, code.toByte(), 0, 0))

    private fun frame(type: Int, payload: ByteArray) =
        "MTPQ".toByteArray() + byteArrayOf(1, type.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload

    companion object {
        val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        const val ERR_UNSUPPORTED_VERSION = 1
        const val ERR_UNSUPPORTED_KEM = 2
        const val ERR_MALFORMED = 3
        const val ERR_UNKNOWN_PEER = 4

        private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)
        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** `--client KEY --client-ip IPV4 [--psk KEY] [--key PRIVATE] [--port N]` */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val keys = opts["key"]?.let { KeyPair(Key.fromBase64(it)) } ?: KeyPair()
            val node = Node(
                keys, Key.fromBase64(requireNotNull(opts["client"]) { "--client KEY is required" }),
                InetAddress.getByName(opts["client-ip"] ?: "127.0.0.2"), opts["psk"]?.let(Key::fromBase64),
                opts["port"]?.toInt() ?: 51820,
            )
            println("node public key: ${keys.publicKey.toBase64()}")
            println("endpoint: 127.0.0.1:${node.port} (WireGuard UDP, post-quantum TCP)")
            Thread.currentThread().join()
        }
    }
}

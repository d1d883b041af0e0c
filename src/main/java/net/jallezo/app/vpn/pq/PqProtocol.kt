package net.jallezo.app.vpn.pq

import java.io.IOException
import java.io.InputStream

/**
 * The node PQ endpoint wire codec: one request, one response, one frame in each direction,
 * over TCP port 1337 to `10.8.255.1`.
 *
 * ```
 * header (fixed, 8 bytes):
 *   offset 0-3   ASCII magic: "MTPQ"
 *   offset 4     u8: version (= 1)
 *   offset 5     u8: message type
 *   offset 6-7   u16 big-endian: payload_length
 * ```
 */
object PqProtocol {
    val MAGIC = byteArrayOf(0x4D, 0x54, 0x50, 0x51) // "MTPQ"
    const val VERSION = 1

    // Message types.
    const val TYPE_HELLO = 1 // client -> node
    const val TYPE_RESPONSE = 2 // node -> client
    const val TYPE_STATUS_REQUEST = 3 // client -> node
    const val TYPE_STATUS_RESPONSE = 4 // node -> client
    const val TYPE_ERROR = 0x7F // node error reply

    const val KEM_ML_KEM_768 = 1

    // The pinned ML-KEM-768 sizes the app requires; any other length is rejected.
    const val EK_SIZE = 1184
    const val CT_SIZE = 1088
    const val CONFIRM_SIZE = 32
    const val KEY_SIZE = 32

    /**
     * KEM id (u16), session key, then encapsulation key, in that order.
     */
    const val HELLO_PAYLOAD = 2 + KEY_SIZE + EK_SIZE // 1218
    /**
     * KEM id (u16), ciphertext, then confirmation tag.
     */
    const val RESPONSE_PAYLOAD = 2 + CT_SIZE + CONFIRM_SIZE // 1122
    const val STATUS_REQUEST_PAYLOAD = KEY_SIZE
    const val STATUS_RESPONSE_PAYLOAD = 1 + KEY_SIZE // 33
    const val ERROR_PAYLOAD = 4
    const val HEADER_SIZE = 8
    const val MAX_RESPONSE_FRAME = HEADER_SIZE + RESPONSE_PAYLOAD // 1130

    // Reserved node identity and rollout state.
    const val PQ_ADDR = "10.8.255.1"
    const val PQ_PORT = 1337
    const val STATE_NONE = 0
    const val STATE_PENDING = 1
    const val STATE_ACTIVE = 2

    // Stable error codes.
    const val ERR_UNSUPPORTED_VERSION = 1
    const val ERR_UNSUPPORTED_KEM = 2
    const val ERR_MALFORMED = 3
    const val ERR_UNKNOWN_PEER = 4
    const val ERR_RATE_LIMITED = 5
    const val ERR_BUSY = 6
    const val ERR_INTERNAL = 7
    const val ERR_INVALID_SESSION_KEY = 8
    const val ERR_NOT_AVAILABLE = 9

    /** A decoded node reply. A node `error` is a complete, valid response, never a failure. */
    sealed class Reply {
        class Response(val ciphertext: ByteArray, val confirm: ByteArray) : Reply()

        class Status(val state: Int, val sessionKey: ByteArray) : Reply()

        data class Error(val code: Int, val retryAfterSeconds: Int) : Reply()
    }

    /** A frame that does not parse: never acted on, the attempt just fails. */
    class MalformedException(message: String) : IOException(message)

    fun encodeHello(sessionKey: ByteArray, ek: ByteArray): ByteArray {
        require(sessionKey.size == KEY_SIZE) { "session key must be 32 bytes" }
        require(ek.size == EK_SIZE) { "ek must be $EK_SIZE bytes" }
        return frame(TYPE_HELLO, u16(KEM_ML_KEM_768), sessionKey, ek)
    }

    fun encodeStatusRequest(sessionKey: ByteArray): ByteArray {
        require(sessionKey.size == KEY_SIZE) { "session key must be 32 bytes" }
        return frame(TYPE_STATUS_REQUEST, sessionKey)
    }

    /** Strict decode: the [expectedType] reply or a type-127 [Reply.Error]; anything else throws. */
    @Throws(MalformedException::class)
    fun decode(frame: ByteArray, expectedType: Int): Reply {
        // Anything shorter cannot hold the fixed 8-byte header, so the header reads below never
        // index past the end.
        if (frame.size < HEADER_SIZE) throw MalformedException("short frame")
        for (i in MAGIC.indices) if (frame[i] != MAGIC[i]) throw MalformedException("bad magic")
        if ((frame[4].toInt() and 0xFF) != VERSION) throw MalformedException("unsupported version")
        val type = frame[5].toInt() and 0xFF
        val length = ((frame[6].toInt() and 0xFF) shl 8) or (frame[7].toInt() and 0xFF)
        // The frame must be exactly header plus declared payload; trailing or missing bytes both
        // reject, e.g. a 1129-byte response frame fails here.
        if (frame.size != HEADER_SIZE + length) throw MalformedException("length mismatch")
        val p = frame.copyOfRange(HEADER_SIZE, frame.size)
        // Error replies are checked before the expected type, so a node error is returned
        // whichever reply was asked for.
        if (type == TYPE_ERROR) {
            if (length != ERROR_PAYLOAD) throw MalformedException("bad error length")
            // Payload is code then retry-after seconds, both u16 big-endian; e.g. 00 05 00 03
            // gives code 5, retry 3 s.
            return Reply.Error(readU16(p, 0), readU16(p, 2))
        }
        // A valid frame of the wrong non-error type is treated as malformed, not ignored.
        if (type != expectedType) throw MalformedException("unexpected type")
        return when (type) {
            TYPE_RESPONSE -> {
                if (length != RESPONSE_PAYLOAD) throw MalformedException("bad response length")
                // Only ML-KEM-768 is accepted; the node must echo the KEM id the hello sent.
                if (readU16(p, 0) != KEM_ML_KEM_768) throw MalformedException("unexpected kem")
                Reply.Response(
                    ciphertext = p.copyOfRange(2, 2 + CT_SIZE),
                    confirm = p.copyOfRange(2 + CT_SIZE, 2 + CT_SIZE + CONFIRM_SIZE),
                )
            }
            TYPE_STATUS_RESPONSE -> {
                // Status payload is one state byte followed by the 32-byte session key the node is
                // reporting on.
                if (length != STATUS_RESPONSE_PAYLOAD) throw MalformedException("bad status length")
                Reply.Status(
                    state = p[0].toInt() and 0xFF,
                    sessionKey = p.copyOfRange(1, 1 + KEY_SIZE),
                )
            }
            else -> throw MalformedException("unexpected type")
        }
    }

    /** Reads exactly one frame from [input] (`IOException` on EOF), bounded by [maxFrame]. */
    @Throws(IOException::class)
    fun readFrame(
        input: InputStream,
        maxFrame: Int = MAX_RESPONSE_FRAME,
    ): ByteArray {
        val header = readExactly(input, HEADER_SIZE)
        val length = ((header[6].toInt() and 0xFF) shl 8) or (header[7].toInt() and 0xFF)
        // The size check uses only the declared length, before the payload is read, so an
        // oversized length never allocates or reads beyond maxFrame. The magic and version are not
        // checked here; decode does that.
        if (HEADER_SIZE + length > maxFrame) throw MalformedException("frame too large")
        return header + readExactly(input, length)
    }

    fun frame(
        type: Int,
        vararg parts: ByteArray,
    ): ByteArray {
        val payloadLength = parts.sumOf { it.size }
        // The header length field is u16, so the payload cannot exceed 65535 bytes.
        require(payloadLength <= 0xFFFF) { "payload too large" }
        val out = ByteArray(HEADER_SIZE + payloadLength)
        MAGIC.copyInto(out)
        out[4] = VERSION.toByte()
        // Type is truncated to one byte; 0x7F and the small types fit.
        out[5] = type.toByte()
        // Big-endian length: 1218 bytes (0x04C2) writes 0x04 then 0xC2.
        out[6] = (payloadLength ushr 8).toByte()
        out[7] = payloadLength.toByte()
        var cursor = HEADER_SIZE
        for (part in parts) {
            part.copyInto(out, cursor)
            cursor += part.size
        }
        return out
    }

    /**
     * Only the low 16 bits are kept; higher bits of value are dropped silently.
     */
    fun u16(value: Int): ByteArray =
        byteArrayOf(
            (value ushr 8).toByte(),
            value.toByte(),
        )

    private fun readU16(
        b: ByteArray,
        offset: Int,
    ): Int = ((b[offset].toInt() and 0xFF) shl 8) or (b[offset + 1].toInt() and 0xFF)

    @Throws(IOException::class)
    private fun readExactly(
        input: InputStream,
        n: Int,
    ): ByteArray {
        val out = ByteArray(n)
        var read = 0
        while (read < n) {
            // A read may return fewer bytes than asked, so the loop continues until n bytes are
            // in, or EOF.
            val count = input.read(out, read, n - read)
            if (count < 0) throw IOException("connection closed by node")
            read += count
        }
        return out
    }
}

package net.jallezo.app.vpn.pq

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters

/**
 * mantel-pq/v1 crypto primitives: ML-KEM-768, HKDF-SHA256 and a SHA-256 domain-separated
 * transcript.
 */
object PqCrypto {

    const val TRANSCRIPT_LABEL = "mantel-pq-v1/transcript"
    const val INFO_PSK = "mantel-pq-v1/wireguard-psk"
    const val INFO_CONFIRM = "mantel-pq-v1/confirm"

    /** A client KEM keypair: [ek] ships in `Hello`; [dk] never leaves this device. [destroy] wipes
     * the secret key material — call it on every path of an attempt. */
    class KemKeyPair(val ek: ByteArray, internal val dk: MLKEMPrivateKeyParameters) {
        fun destroy() {
            try {
                // Errors from destroy are swallowed so cleanup never hides the outcome being
                // returned.
                dk.destroy()
            } catch (_: Throwable) {
                // Best-effort: a failed destroy is ignored.
            }
        }
    }

    /** ML-KEM-768 keypair generated from [random]. */
    fun generateKemKeyPair(random: SecureRandom = SecureRandom()): KemKeyPair {
        val generator = MLKEMKeyPairGenerator()
        generator.init(MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_768))
        val keyPair = generator.generateKeyPair()
        val ek = (keyPair.public as MLKEMPublicKeyParameters).encoded
        val dk = keyPair.private as MLKEMPrivateKeyParameters
        return KemKeyPair(ek, dk)
    }

    /** Deterministic ML-KEM-768 keypair from a seed. */
    fun kemKeyPairFromSeed(seed: ByteArray): KemKeyPair {
        // The same seed always gives the same keypair.
        val dk = MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, seed)
        return KemKeyPair(dk.publicKey, dk)
    }

    /**
     * Decapsulate the node's [ciphertext] against our KEM private key → the ML-KEM shared
     * secret `ss`.
     */
    fun decapsulate(keyPair: KemKeyPair, ciphertext: ByteArray): ByteArray {
        // 1088 bytes is the ML-KEM-768 ciphertext size; any other length is rejected before the
        // key is used.
        require(ciphertext.size == PqProtocol.CT_SIZE) { "ciphertext must be 1088 bytes" }
        return MLKEMExtractor(keyPair.dk).extractSecret(ciphertext)
    }

    /**
     * SHA-256 transcript:
     *   "mantel-pq-v1/transcript" ‖ 0x00 0x01 ‖ u16(1) ‖ node_key[32] ‖ client_key[32]
     *   ‖ session_key[32] ‖ tunnel_ipv4[4] ‖ ek[1184] ‖ ct[1088].
     */
    fun transcript(
        nodeKey: ByteArray,
        clientKey: ByteArray,
        sessionKey: ByteArray,
        tunnelIpv4: ByteArray,
        ek: ByteArray,
        ct: ByteArray,
    ): ByteArray {
        // Every field has a fixed width, so the concatenation needs no length prefixes to stay
        // unambiguous.
        require(nodeKey.size == PqProtocol.KEY_SIZE && clientKey.size == PqProtocol.KEY_SIZE && sessionKey.size == PqProtocol.KEY_SIZE) { "keys must be 32 bytes" }
        require(tunnelIpv4.size == 4) { "tunnel address must be IPv4" }
        require(ek.size == PqProtocol.EK_SIZE && ct.size == PqProtocol.CT_SIZE) { "bad ek/ct size" }
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update(TRANSCRIPT_LABEL.toByteArray(Charsets.US_ASCII))
        // These two bytes follow the label and come before the u16(1); changing them or their
        // order changes every hash.
        sha.update(byteArrayOf(0x00, 0x01))
        sha.update(PqProtocol.u16(1))
        sha.update(nodeKey)
        sha.update(clientKey)
        sha.update(sessionKey)
        // The tunnel address is bound into the hash, so a PSK derived for one address never
        // matches a confirm computed for another.
        sha.update(tunnelIpv4)
        sha.update(ek)
        sha.update(ct)
        return sha.digest()
    }

    /** HKDF-SHA256 (RFC 5869) over [ikm] with [salt] and [info]; [length] output bytes. */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, length: Int = 32): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(ikm, salt, info.toByteArray(Charsets.US_ASCII)))
        val out = ByteArray(length)
        hkdf.generateBytes(out, 0, length)
        return out
    }

    /** The per-attempt key material: the WireGuard PSK + the confirmation key. Wipe on use. */
    class Derived(val psk: ByteArray, val confirm: ByteArray) {
        fun wipe() {
            psk.fill(0)
            confirm.fill(0)
        }
    }

    /**
     * Derive the PSK and the confirmation key from the same IKM (`ss`) and salt (transcript hash),
     * with distinct `info`.
     */
    fun derive(sharedSecret: ByteArray, transcriptHash: ByteArray): Derived {
        // Same IKM and salt with different info strings give independent outputs, so revealing the
        // confirm value does not expose the PSK.
        val psk = hkdf(sharedSecret, transcriptHash, INFO_PSK)
        val confirm = hkdf(sharedSecret, transcriptHash, INFO_CONFIRM)
        return Derived(psk, confirm)
    }

    /** Constant-time equality for the confirm check (avoid a timing oracle). */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        // A length mismatch returns early; only the length leaks, and both inputs are 32 bytes in
        // the confirm check.
        if (a.size != b.size) return false
        var diff = 0
        // Differences are ORed over every byte with no early exit, so the run time does not depend
        // on where the first mismatch is.
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    /**
     * Parse a tunnel address literal to the 4 raw v4 bytes for the transcript. IPv4-only:
     * an IPv6 literal is rejected.
     */
    fun ipv4Bytes(address: String): ByteArray {
        val parts = address.trim().split('.')
        require(parts.size == 4) { "not an IPv4 address" }
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val s = parts[i]
            // Digits only and at most three of them, so signs, spaces and hex are refused, and
            // toInt cannot overflow; "010" is accepted as 10.
            require(s.isNotEmpty() && s.length <= 3 && s.all { it in '0'..'9' }) { "not an IPv4 address" }
            val octet = s.toInt()
            // "256" passes the digit check but fails here; 255 stored through toByte becomes -1,
            // the same raw bit pattern 0xFF.
            require(octet in 0..255) { "not an IPv4 address" }
            out[i] = octet.toByte()
        }
        return out
    }
}

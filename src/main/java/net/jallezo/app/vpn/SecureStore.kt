package net.jallezo.app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypted key-value store on top of plain SharedPreferences.
 *
 * Storage is plain SharedPreferences (one XML file per logical store); each entry's
 * value is an independently encrypted blob written straight to SharedPreferences,
 * so there is no wholesale deserialize/rewrite on every access. Values are
 * AES-256-GCM encrypted with a key stored in the Android Keystore:
 * - a single fixed key alias is used in the per-app Keystore
 * - the entry key name is bound as AAD, so a blob cannot be replayed across keys
 * - reads never throw when the blob is unreadable (corrupt prefs file, invalidated
 *   Keystore key): the blob is dropped and null is returned.
 * - writes commit synchronously.
 */
internal class SecureStore(context: Context, prefsName: String) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun get(name: String): String? = synchronized(lock) {
        val encoded = prefs.getString(name, null) ?: return null
        return try {
            val blob = Base64.decode(encoded, Base64.NO_WRAP)
            // The blob must hold the 12-byte IV plus at least one more byte; anything shorter
            // falls into the drop path below.
            require(blob.size > IV_BYTES) { "entry too short" }
            // A missing key is thrown rather than returned so the entry is dropped like any other
            // unreadable blob.
            val key = existingKey() ?: throw GeneralSecurityException("keystore key missing")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The IV is the first 12 bytes of the blob, matching the layout written by set().
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
            // The AAD must be the same entry name used in set(), or the tag check fails and the
            // entry is dropped.
            cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
            val plain = cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            // A blob that cannot be decrypted is noise, not data: drop it so the
            // next write starts clean. Logged instead of thrown so one bad entry
            // can never turn the whole store into a crash loop.
            Log.w(TAG, "Dropping unreadable entry '$name': ${e.javaClass.simpleName}")
            // apply() is enough here: losing this removal only means the same blob is dropped
            // again on the next read.
            prefs.edit().remove(name).apply()
            null
        }
    }

    fun set(name: String, value: String): Unit = synchronized(lock) {
        // The key is created lazily on the first write; reads never create one.
        val key = existingKey() ?: createKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the Keystore picks a fresh random one, which
        // setRandomizedEncryptionRequired also demands.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        check(iv.size == IV_BYTES) { "unexpected GCM IV length ${iv.size}" }
        // Blob layout is IV (12 bytes) followed by ciphertext with the 16-byte tag, e.g. a 5-byte
        // value gives 12 + 5 + 16 = 33 bytes.
        val blob = ByteArray(iv.size + ciphertext.size).also {
            System.arraycopy(iv, 0, it, 0, iv.size)
            System.arraycopy(ciphertext, 0, it, iv.size, ciphertext.size)
        }
        // commit(), not apply(): the write is synchronous.
        prefs.edit().putString(name, Base64.encodeToString(blob, Base64.NO_WRAP)).commit()
    }

    fun remove(name: String): Unit = synchronized(lock) {
        prefs.edit().remove(name).commit()
    }

    private fun existingKey(): SecretKey? {
        // load(null) is required before any lookup in the Android Keystore.
        val keystore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return try {
            (keystore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
        } catch (e: GeneralSecurityException) {
            // Entry present but not readable: drop it; ciphertexts encrypted under
            // it are unrecoverable and reads of them return null via the caught decrypt.
            Log.w(TAG, "Keystore key unusable, recreating: ${e.javaClass.simpleName}")
            // After deletion, set() creates a new key under the same alias, so older blobs stay
            // undecryptable.
            keystore.deleteEntry(KEY_ALIAS)
            null
        }
    }

    private fun createKey(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            // Usable without user authentication.
            .setUserAuthenticationRequired(false)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(spec)
        return generator.generateKey()
    }

    companion object {
        /** Store for user settings and keys. */
        const val PREFS_USER = "mantel_secure"

        /** Store for device-local tunnel bookkeeping. */
        const val PREFS_INTERNAL = "mantel_internal"

        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "mantel_secure_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val TAG = "MantelSecureStore"
        /**
         * The lock lives in the companion, so every instance, whatever its prefsName, serializes
         * on it and on the shared Keystore key.
         */
        private val lock = Any()
    }
}

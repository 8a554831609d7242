/*
 * Stores provider logins in private SharedPreferences, each encrypted with one AES-256 GCM key
 * held in the Android Keystore under a fixed alias. Each entry's preference key is a SHA-256 hex
 * digest of the provider id. Its value is the Base64 IV and the Base64 ciphertext joined by a
 * colon. load returns null on any decoding or decryption failure. loadForBackup never creates a
 * key and throws instead, so a backup stops rather than silently missing a login.
 */
package net.zendalor.iptv.dev.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.Key
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import net.zendalor.iptv.dev.provider.ProviderCredentials

class SecureCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * apply writes asynchronously, so a failed disk write is not reported here. A second save for
     * the same id replaces the previous value.
     */
    fun save(providerId: String, credentials: ProviderCredentials) {
        prefs.edit().putString(keyFor(providerId), encrypt(credentials)).apply()
    }

    /**
     * Puts are only staged in one editor, so any failed check before commit discards the whole
     * batch and nothing is written.
     */
    internal fun saveTransferLogins(
        values: Map<String, ProviderCredentials>,
        stillAuthorized: () -> Boolean,
    ) {
        val editor = prefs.edit()
        values.forEach { (providerId, credentials) ->
            val existing = loadForBackup(providerId)
            check(existing == null || existing == credentials) { "An existing provider login differs." }
            val storageKey = keyFor(providerId)
            editor.putString(
                storageKey,
                if (existing == null) encrypt(credentials) else prefs.getString(storageKey, null),
            )
        }

        // Checked after all encryption and just before commit, so an account change during the
        // loop blocks the write.
        check(stillAuthorized()) { "The signed-in account changed." }
        // Unlike apply, commit is synchronous and returns false when the write fails.
        check(editor.commit()) { "Provider logins could not be saved." }
        // Decrypting each entry again proves that the committed ciphertext round-trips to the
        // requested login.
        values.forEach { (providerId, credentials) ->
            check(loadForBackup(providerId) == credentials) { "Provider logins could not be verified." }
        }
    }

    /**
     * The key is created on first use. Init without parameters lets the provider pick the IV,
     * which is read back through cipher.iv.
     */
    private fun encrypt(credentials: ProviderCredentials): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val plainBytes = serialize(credentials)
        // The plaintext buffer is zeroed even when doFinal throws.
        val ciphertext = try {
            cipher.doFinal(plainBytes)
        } finally {
            plainBytes.fill(0)
        }

        // Standard Base64 has no colon, so the first colon always separates the IV from the
        // ciphertext.
        return listOf(
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(ciphertext, Base64.NO_WRAP),
        ).joinToString(":")
    }

    /**
     * Returns null when nothing is stored, when the colon is missing, or when decoding, decryption
     * or parsing fails. A changed byte also fails the GCM tag check.
     */
    fun load(providerId: String): ProviderCredentials? {
        val storageKey = keyFor(providerId)
        val stored = prefs.getString(storageKey, null) ?: return null
        val pieces = stored.split(":", limit = 2)
        if (pieces.size != 2) return null
        return runCatching {
            val iv = Base64.decode(pieces[0], Base64.NO_WRAP)
            val ciphertext = Base64.decode(pieces[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_BITS, iv),
            )
            val plainBytes = cipher.doFinal(ciphertext)
            // Unlike the backup reader, this ignores any bytes after the optional server.
            deserialize(plainBytes)
        }.getOrNull()
    }

    /**
     * Returns null only when no entry exists. The unsupported-format exception passes through, and
     * every other failure becomes a generic IllegalArgumentException.
     */
    fun loadForBackup(providerId: String): ProviderCredentials? {
        val storageKey = keyFor(providerId)
        val stored = prefs.getString(storageKey, null) ?: return null
        return runCatching {
            val pieces = stored.split(":", limit = 2)
            require(pieces.size == 2)
            // The key is looked up without being created, because a newly generated key could not
            // decrypt existing entries.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val key = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
                ?: error("Saved credential key unavailable")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_BITS, Base64.decode(pieces[0], Base64.NO_WRAP)),
            )
            val plainBytes = cipher.doFinal(Base64.decode(pieces[1], Base64.NO_WRAP))
            try {
                readXtreamCredentialsForBackup(plainBytes)
            } finally {
                // The plaintext is wiped whether parsing succeeds or throws.
                plainBytes.fill(0)
            }
        }.getOrElse { throwable ->
            throw throwable as? BackupCredentialFormatException
                ?: IllegalArgumentException(
                    "A saved TV Service login could not be read. No complete backup was created. " +
                        "Your current setup was kept.",
                )
        }
    }

    /**
     * Removes only this entry. The shared Keystore key stays for other providers.
     */
    fun clear(providerId: String) {
        prefs.edit().remove(keyFor(providerId)).apply()
    }

    /**
     * One key serves every provider. It is generated only when the alias is missing.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existing != null) return existing

        // The key is limited to encryption and decryption in GCM mode without padding, matching
        // TRANSFORMATION.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        generator.init(parameterSpec)
        return generator.generateKey()
    }

    /**
     * writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, and the
     * exception propagates out of save.
     */
    private fun serialize(credentials: ProviderCredentials): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeUTF(credentials.username)
            data.writeUTF(credentials.password)
            data.writeBoolean(credentials.genericServerOverride != null)
            credentials.genericServerOverride?.let(data::writeUTF)
        }
        return output.toByteArray()
    }

    private fun deserialize(bytes: ByteArray): ProviderCredentials =
        DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            val username = data.readUTF()
            val password = data.readUTF()
            val server = if (data.readBoolean()) data.readUTF() else null
            ProviderCredentials(username, password, server)
        }

    // Preference keys are hashed so provider ids are not stored in clear text.
    private fun keyFor(providerId: String): String {
        // Each id maps to "provider_" plus 64 lowercase hex characters, two per byte of the
        // 32-byte digest.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(providerId.toByteArray(Charsets.UTF_8))
        return "provider_" + digest.joinToString(separator = "") { value -> "%02x".format(value) }
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Changing this alias or PREFS_NAME leaves every stored login undecryptable or out of
         * reach.
         */
        const val KEY_ALIAS = "axis_iptv_provider_credentials_v1"
        const val PREFS_NAME = "axis_secure_credentials"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
    }
}

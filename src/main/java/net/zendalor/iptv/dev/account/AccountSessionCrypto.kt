/*
 * Seals session strings with AES-GCM under a key looked up by the environment's alias and emits
 * the IV followed by ciphertext and tag. decrypt splits that layout apart again. Both directions
 * feed the same optional binding as associated data, so a blob sealed under one binding fails to
 * open under another.
 */
package net.zendalor.iptv.dev.account

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

private const val GCM_TAG_BITS = 128

internal class AccountSessionCrypto(
    private val environment: AccountEnvironment,
    private val key: (String) -> SecretKey,
) {
    fun encrypt(value: String): ByteArray {
        val plaintext = value.encodeToByteArray()
        // 32,740 plus the 12-byte IV and the 16-byte tag gives 32,768, the largest blob decrypt
        // accepts.
        require(plaintext.size <= 32_740)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(environment.keyAlias))
            environment.encryptionBinding?.let(cipher::updateAAD)
            cipher.iv + cipher.doFinal(plaintext)
        } finally {
            plaintext.fill(0)
        }
    }

    fun decrypt(bytes: ByteArray): String {
        require(bytes.size in 29..32_768)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes carry the IV, the rest is ciphertext plus tag.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(environment.keyAlias),
            GCMParameterSpec(GCM_TAG_BITS, bytes.copyOfRange(0, 12)),
        )
        environment.encryptionBinding?.let(cipher::updateAAD)
        // A wrong key, altered bytes or a mismatched binding make doFinal throw instead of
        // returning text.
        val value = cipher.doFinal(bytes.copyOfRange(12, bytes.size))
        return try {
            value.decodeToString()
        } finally {
            value.fill(0)
        }
    }
}

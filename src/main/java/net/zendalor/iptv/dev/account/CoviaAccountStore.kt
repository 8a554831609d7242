/*
 * Keeps one encrypted session string in a no-backup file named by the environment. save encrypts
 * through AccountSessionCrypto and writes with AtomicFile, read loads and decrypts the file, and
 * clear deletes it. The crypto object gets the key method, which returns an Android Keystore
 * AES-GCM key by alias.
 */
package net.zendalor.iptv.dev.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import java.security.KeyStore

internal class CoviaAccountStore(
    context: Context,
    private val environment: AccountEnvironment = AccountEnvironment.PRODUCTION,
) {
    private val file = AtomicFile(File(context.noBackupFilesDir, environment.sessionFile))
    private val crypto = AccountSessionCrypto(environment, ::key)

    /**
     * Reuses the key stored under the alias or generates a 256-bit one on first use.
     */
    private fun key(alias: String): SecretKey {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Any read or decrypt failure, including an oversized file, gives null instead of throwing.
     */
    fun read(): String? = if (!file.baseFile.exists()) null else runCatching {
        val bytes = file.openRead().use {
            // One byte past the 32,768 limit exposes oversized files: a 40,000-byte file fills all
            // 32,769 bytes and the require fails.
            val output = ByteArray(32769)
            var read = 0
            while (read < output.size) {
                val count = it.read(output, read, output.size - read)
                if (count < 0) break
                read += count
            }
            require(read <= 32_768)
            output.copyOf(read)
        }
        crypto.decrypt(bytes)
    }.getOrNull()

    fun save(value: String) {
        val bytes = crypto.encrypt(value)
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    fun clear() = file.delete()
}

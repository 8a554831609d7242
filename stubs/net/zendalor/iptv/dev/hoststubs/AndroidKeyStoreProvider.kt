/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which the Robolectric host lacks. A
 * KeyStore and an AES KeyGenerator under that name: generateKey makes a random AES key of the
 * KeyGenParameterSpec's size and keeps it in memory under the spec's alias, and the KeyStore reads
 * those keys back. Keys are plain SecretKeySpecs, so the JDK's own Cipher encrypts with them. The
 * host installs it (test setup, the start); the app's code never does.
 */
package net.zendalor.iptv.dev.hoststubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
    /**
     * Keys live only in this object, so they are gone once install replaces the provider or the
     * process ends, while the device key store keeps them across runs.
     */
    internal val storedKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(KeyStoreService(this))
        putService(AesKeyGeneratorService(this))
    }

    private class KeyStoreService(provider: AndroidKeyStoreProvider) :
        Service(provider, "KeyStore", NAME, MemoryKeyStore::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore(provider as AndroidKeyStoreProvider)
    }

    private class AesKeyGeneratorService(provider: AndroidKeyStoreProvider) :
        Service(provider, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator(provider as AndroidKeyStoreProvider)
    }

    class MemoryKeyStore(private val provider: AndroidKeyStoreProvider) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = provider.storedKeys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * It gives the time of the call, not when the key was made, unlike the device key store.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (provider.storedKeys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            provider.storedKeys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded keys are not imported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not kept")
        override fun engineDeleteEntry(alias: String) {
            provider.storedKeys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(provider.storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = provider.storedKeys.containsKey(alias)
        override fun engineSize(): Int = provider.storedKeys.size
        override fun engineIsKeyEntry(alias: String): Boolean = provider.storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesKeyGenerator(private val provider: AndroidKeyStoreProvider) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            random?.let { this.random = it }
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            // The spec's purposes, block modes, paddings and user-authentication settings are
            // ignored here; the device key store enforces them when a Cipher later uses the key.
            val size = spec.keySize.takeIf { it > 0 } ?: 256
            val bytes = ByteArray(size / 8).also(random::nextBytes)
            // The key's bytes stay readable through getEncoded, unlike a device key store key,
            // which gives none.
            return SecretKeySpec(bytes, "AES").also { provider.storedKeys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Replaces any earlier provider of that name with a new, empty one. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

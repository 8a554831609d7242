/*
 * Defines the on-disk text format of an installation identity and the hashing around it. encode
 * writes a header, the application id, a 64-hex identifier and a SHA-256 checksum of those three
 * lines. decode checks each line, recomputes that checksum and derives the fingerprint.
 * readBounded caps how much is read from disk. Every check uses require, so bad input ends in
 * IllegalArgumentException.
 */
package net.zendalor.iptv.dev.licensing

import java.io.InputStream
import java.security.MessageDigest

object InstallationIdentityProtocol {
    const val DIRECTORY = "covia-installation-identity-v1"
    const val RECORD = "identity"
    const val FINGERPRINT_VERSION = "v1"
    const val MAX_RECORD_BYTES = 512
    private const val HEADER = "covia-installation-identity-v1"

    private val hex = Regex("[0-9a-f]{64}")

    /**
     * Requires at least two dot-separated segments of letters, digits or underscores, so "a.b"
     * passes and "app" fails.
     */
    fun validApplicationId(value: String): Boolean =
        value.length in 3..200 && value.matches(Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+"))

    fun identifier(bytes: ByteArray): String {
        require(bytes.size == 32)
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun fingerprint(applicationId: String, identifier: String): String {
        require(validApplicationId(applicationId) && identifier.matches(hex))
        // The NUL separators keep the application id and the identifier from running together in
        // the hashed text.
        return sha256("covia-device-fingerprint-v1\u0000$applicationId\u0000$identifier")
    }

    fun encode(applicationId: String, identifier: String): ByteArray {
        require(validApplicationId(applicationId) && identifier.matches(hex))
        val body = "covia-installation-identity-v1\n$applicationId\n$identifier\n"
        return "$body${sha256(body)}\n".toByteArray(Charsets.UTF_8)
    }

    fun decode(applicationId: String, bytes: ByteArray): InstallationIdentity {
        require(validApplicationId(applicationId) && bytes.size in 1..MAX_RECORD_BYTES)
        // A valid record ends with a newline, so the split gives four lines plus an empty fifth
        // element.
        val lines = String(bytes, Charsets.UTF_8).split('\n')
        require(
            lines.size == 5 &&
                lines[0] == "covia-installation-identity-v1" &&
                lines[1] == applicationId &&
                lines[2].matches(hex) &&
                lines[3].matches(hex) &&
                lines[4].isEmpty(),
        )
        val expected = sha256("covia-installation-identity-v1\n$applicationId\n${lines[2]}\n")
        // Compares the stored checksum with the recomputed one without stopping at the first
        // differing byte.
        require(MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), lines[3].toByteArray(Charsets.US_ASCII)))
        return InstallationIdentity(lines[2], fingerprint(applicationId, lines[2]))
    }

    // Reads at most one byte past the limit so that oversized records are rejected.
    fun readBounded(input: InputStream): ByteArray {
        val buffer = ByteArray(MAX_RECORD_BYTES + 1)
        var length = 0
        while (length < buffer.size) {
            val count = input.read(buffer, length, buffer.size - length)
            if (count < 0) break
            // A zero count would not advance the loop, so a single-byte read either makes progress
            // or finds the end of the stream.
            if (count == 0) {
                val next = input.read()
                if (next < 0) break
                buffer[length++] = next.toByte()
            } else {
                length += count
            }
        }
        require(length <= MAX_RECORD_BYTES)
        return buffer.copyOf(length)
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

/*
 * Derives the EPG cache account scope from the server override and username. Both are trimmed and
 * lowercased, a null override becomes empty, and the pair is joined with a fixed prefix and hashed
 * with SHA-256 into 64 lowercase hex characters. Credentials differing only in case, surrounding
 * whitespace or trailing slashes therefore share one scope.
 */
package net.zendalor.iptv.dev.data

import java.security.MessageDigest
import java.util.Locale
import net.zendalor.iptv.dev.provider.ProviderCredentials

internal fun buildEpgAccountScope(credentials: ProviderCredentials): String {
    val endpoint = credentials.genericServerOverride
        .orEmpty()
        .trim()
        .trimEnd('/')
        .lowercase(Locale.ROOT)
    val username = credentials.username.trim().lowercase(Locale.ROOT)
    val value = "generic_xtream|$endpoint|$username"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
    // Masking with 0xff makes a negative byte format as two hex digits; for example, -1 becomes
    // ff.
    return digest.joinToString(separator = "") { byte ->
        String.format("%02x", byte.toInt() and 0xff)
    }
}

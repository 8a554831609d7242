/*
 * Validated provider record: construction throws IllegalArgumentException at the first failing
 * require, so every instance holds an id, credentials, label and server URL that passed all
 * checks.
 */
package net.zendalor.iptv.dev.transfer

import java.net.URI
import java.util.Locale

import net.zendalor.iptv.dev.provider.ProviderCredentials

class TransferProvider(
    val id: String,
    val label: String,
    val credentials: ProviderCredentials
) {
    init {
        require(id.matches(canonicalServiceId))
        require(
            validText(credentials.username, 256) &&
                validText(credentials.password, 1024)
        )
        require(
            label.length <= 40 &&
                safeTransferLabel(label, credentials)
        )
        // The server must be a plain http(s) URL with a host and no user info, query or fragment.
        val server = credentials.genericServerOverride
        val serverIsValid = server != null && validText(server, 2048) &&
            runCatching {
                val uri = URI(server)
                // The scheme is lowercased with Locale.ROOT so matching does not depend on device
                // locale; a port of -1 means none was written.
                uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
                    !uri.host.isNullOrBlank() &&
                    uri.rawUserInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null &&
                    (uri.port == -1 || uri.port in 1..65_535)
            }.getOrDefault(false)
        require(serverIsValid)
    }
}

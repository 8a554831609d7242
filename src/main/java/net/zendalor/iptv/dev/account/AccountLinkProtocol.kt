/*
 * Device side of linking a TV to an account: a fresh random secret per attempt, the code in the
 * hyphenated groups of four shown on screen, and the activation page address the QR code opens.
 */
package net.zendalor.iptv.dev.account

import android.util.Base64
import java.net.URLEncoder
import java.security.SecureRandom

internal object AccountLinkProtocol {
    private const val ACTIVATION_URL = "https://tv-account.example/activate"

    fun newSecret(): String {
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    // For example "ABCD2345" becomes "ABCD-2345".
    fun displayCode(code: String): String = code.chunked(4).joinToString("-")

    fun activationUrl(code: String): String =
        "$ACTIVATION_URL?code=${URLEncoder.encode(code, Charsets.UTF_8.name())}"
}

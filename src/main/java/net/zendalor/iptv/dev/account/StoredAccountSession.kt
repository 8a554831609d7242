/*
 * Holds session tokens and expiry, with a toString that prints none of the fields.
 */
package net.zendalor.iptv.dev.account

class StoredAccountSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val projectReference: String?,
) {
    override fun toString(): String = "StoredAccountSession(redacted)"
}

/*
 * Fields that inspectToken extracts from a token payload after its checks.
 */
package net.zendalor.iptv.dev.account

internal data class AccountTokenClaims(
    val issuer: String,
    val ownerId: String,
    val expiresAt: Long,
    val role: String,
    val audiences: Set<String>,
)

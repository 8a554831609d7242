/*
 * Public account identity pairing an owner id, an email and a confirmation flag.
 */
package net.zendalor.iptv.dev.account

data class AccountUser(
    val ownerId: String,
    val email: String,
    val emailConfirmed: Boolean,
)

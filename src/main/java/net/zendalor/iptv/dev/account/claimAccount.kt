/*
 * Suspend wrapper that claims a paired account and requires a non-null id.
 */
package net.zendalor.iptv.dev.account

internal suspend fun claimAccount(
    client: CoviaAccountClient,
    secret: String,
    id: String?,
): String = client.claim(secret, id!!)

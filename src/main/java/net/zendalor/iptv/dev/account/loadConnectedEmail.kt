/*
 * Suspend wrapper that returns the connected account's email, or null when there is none.
 */
package net.zendalor.iptv.dev.account

internal suspend fun loadConnectedEmail(client: CoviaAccountClient): String? =
    client.connectedEmail()

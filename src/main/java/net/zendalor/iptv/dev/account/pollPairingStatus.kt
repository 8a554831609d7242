/*
 * Suspend wrapper that polls pairing by secret and id and returns the status string.
 */
package net.zendalor.iptv.dev.account

internal suspend fun pollPairingStatus(
    client: CoviaAccountClient,
    secret: String,
    id: String,
): String = client.pair("poll", secret, id).getString("status")

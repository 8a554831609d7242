/*
 * Suspend wrapper that starts pairing and returns the backend's raw JSON reply.
 */
package net.zendalor.iptv.dev.account

internal suspend fun startPairing(
    client: CoviaAccountClient,
    secret: String,
) = client.pair("start", secret)

/*
 * Suspend wrapper that ends the client's account session while the connection revision changes.
 */
package net.zendalor.iptv.dev.account

internal suspend fun disconnectAccount(client: CoviaAccountClient) {
    client.disconnect()
}

/*
 * Optional account details a provider may report, each defaulting to null.
 */
package net.zendalor.iptv.dev.provider

data class ProviderAccountMetadata(
    val status: String? = null,
    val expirationEpochSeconds: Long? = null,
    val maxConnections: Int? = null,
    val activeConnections: Int? = null,
)

/*
 * Models one TV service entry: its identifiers, display name, optional connection limit and
 * creation ordinal.
 */
package net.zendalor.iptv.dev.data

/**
 * Provider status, expiry, connection counts and update time default to null, so records can omit
 * them.
 */
data class TvServiceRecord(
    val serviceId: String,
    val internalCodename: String,
    val displayName: String,
    val connectionLimit: Int?,
    val createdOrdinal: Int,
    val providerAccountStatus: String? = null,
    val providerExpirationEpochSeconds: Long? = null,
    val providerMaxConnections: Int? = null,
    val providerActiveConnections: Int? = null,
    val providerMetadataUpdatedAtEpochMillis: Long? = null
)

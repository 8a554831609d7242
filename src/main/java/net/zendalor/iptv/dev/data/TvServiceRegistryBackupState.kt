/*
 * Snapshots the service list and default service ID, with an optional ordinal for rollback.
 */
package net.zendalor.iptv.dev.data

data class TvServiceRegistryBackupState(
    val services: List<TvServiceRecord>,
    val defaultServiceId: String?,
    val nextOrdinalForRollback: Int? = null
)

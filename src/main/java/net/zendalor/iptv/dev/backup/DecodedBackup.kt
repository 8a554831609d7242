/*
 * Holds a parsed backup: service registry, credentials keyed by string, settings, creation time in
 * epoch milliseconds and an optional app version name.
 */
package net.zendalor.iptv.dev.backup

import net.zendalor.iptv.dev.data.SettingsBackupState
import net.zendalor.iptv.dev.data.TvServiceRegistryBackupState
import net.zendalor.iptv.dev.provider.ProviderCredentials

internal data class DecodedBackup(
    val registry: TvServiceRegistryBackupState,
    val credentials: Map<String, ProviderCredentials?>,
    val settings: SettingsBackupState,
    val createdAtEpochMillis: Long,
    val appVersionName: String?,
)

/*
 * Reads the last successfully played channel id once from the settings flow, then returns that
 * single channel's cached EPG for the given account scope. It returns an empty map when no id is
 * stored.
 */
package net.zendalor.iptv.dev.ui

import kotlinx.coroutines.flow.first
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository

/** Loads the cached EPG of the last successfully played channel only. */
suspend fun loadCachedEpg(
    settingsRepository: SettingsRepository,
    epgCacheDatabase: EpgCacheDatabase,
    accountScope: String
): Map<String, EpgCacheDatabase.CachedChannelEpg> {
    val lastChannelId = settingsRepository.lastSuccessfulChannelId.first()
    if (lastChannelId.isNullOrBlank()) return emptyMap()

    return epgCacheDatabase.loadScope(
        accountScope = accountScope,
        channelIds = listOf(lastChannelId)
    )
}

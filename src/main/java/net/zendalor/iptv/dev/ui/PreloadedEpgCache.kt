/*
 * Holds preloaded EPG entries keyed by channel string, tagged with an account scope.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.EpgCacheDatabase

data class PreloadedEpgCache(
    val accountScope: String,
    val channels: Map<String, EpgCacheDatabase.CachedChannelEpg>,
)

/*
 * Bundles a saved favorite lineup with its state and two generation counters.
 */
package net.zendalor.iptv.dev.data

data class LineupSyncSnapshot(
    val saved: SavedFavoriteLineup,
    val state: String?,
    val localEditGeneration: Long,
    val untrackedGeneration: Long,
)

package net.zendalor.iptv.dev.data

/** Saved Favorites lineup: channel ids, row order and snapshot values keyed by id. */
data class SavedFavoriteLineup(
    val ids: Set<String>,
    val order: List<String>,
    val snaps: Map<String, Int>,
)

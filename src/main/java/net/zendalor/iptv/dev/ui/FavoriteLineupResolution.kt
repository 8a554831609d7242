package net.zendalor.iptv.dev.ui

/**
 * A favorite page: ordered entries carry their channel, while snappedSlots
 * maps ids to snapped slots.
 */
internal data class FavoriteLineupResolution(
    val entries: List<FavoriteLineupEntry>,
    val snappedSlots: Map<String, Int>,
)

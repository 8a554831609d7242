package net.zendalor.iptv.dev.lineup

/**
 * A channel entry with a required key and an optional title and category.
 */
data class LineupChannel(
    val key: String,
    val title: String? = null,
    val category: String? = null
)

package net.zendalor.iptv.dev.lineup

/**
 * Holds a list of channels together with a hasValidChannel flag.
 */
data class LineupCatalogue(val channels: List<LineupChannel>, val hasValidChannel: Boolean)

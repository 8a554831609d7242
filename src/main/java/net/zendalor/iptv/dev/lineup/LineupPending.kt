/*
 * Records an outgoing change with the local generations and hash it was based on.
 */
package net.zendalor.iptv.dev.lineup

data class LineupPending(
    val change: LineupSave,
    val generation: Long,
    val untrackedGeneration: Long,
    val localHash: String,
)

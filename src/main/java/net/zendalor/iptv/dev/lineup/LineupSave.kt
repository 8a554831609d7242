/*
 * Describes a lineup write expected to apply at a given revision and validates it on construction.
 */
package net.zendalor.iptv.dev.lineup

data class LineupSave(
    val expectedRevision: Long,
    val mutationId: String,
    val snapshot: LineupSnapshot,
    val seedLabel: String? = null
) {
    init {
        checkLineup(expectedRevision in 0L until 9007199254740992L && mutationId.isLineupUuid())
        // Revision zero is a first save and needs a label passing safeLineupLabel(64) plus at
        // least one channel. Later revisions must carry no label.
        if (expectedRevision == 0L) checkLineup(seedLabel != null && safeLineupLabel(seedLabel, 64) != null && snapshot.channels.isNotEmpty())
        else checkLineup(seedLabel == null)
    }
}

/*
 * Builds the pending outgoing save for one lineup revision: it wraps the wire snapshot in a
 * LineupSave with a fresh operation id, encodes it for the service key, and records the local
 * generations and fingerprint that the save was based on.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup

internal suspend fun LineupSyncCoordinator.buildLineupPending(
    revision: Long,
    saved: SavedFavoriteLineup,
    ready: List<LineupChannel>,
    previous: LineupSnapshot?,
    seedLabel: String?,
    key: LineupServiceKey,
    local: LineupSyncSnapshot
): LineupPending {
    // The revision must stay below this bound before any save is built.
    checkLineup(revision < 9_007_199_254_740_991L)
    val save = LineupSave(
        expectedRevision = revision,
        mutationId = newId(),
        snapshot = saved.toWire(ready, previous),
        seedLabel = seedLabel
    )
    encodeLineupSave(key, save)
    return LineupPending(
        change = save,
        generation = local.localEditGeneration,
        untrackedGeneration = local.untrackedGeneration,
        localHash = lineupFingerprint(local.saved)
    )
}

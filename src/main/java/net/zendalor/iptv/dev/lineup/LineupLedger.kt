/*
 * Tracks one service's sync state: the local basis, accepted and reviewed remote lineups, an
 * outgoing change and a preserved local lineup.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup

data class LineupLedger(
    val localServiceId: String,
    val key: LineupServiceKey,
    val basisGeneration: Long = 0,
    val basisHash: String = "",
    val untrackedGeneration: Long = 0,
    val accepted: RemoteLineup? = null,
    val review: RemoteLineup? = null,
    val outgoing: LineupPending? = null,
    val preservedLocal: SavedFavoriteLineup? = null,
) {
    /**
     * Updates only the basis fields, from the snapshot's generations and the saved lineup's
     * fingerprint; all other state is kept.
     */
    fun withBasis(local: LineupSyncSnapshot, saved: SavedFavoriteLineup): LineupLedger =
        copy(
            basisGeneration = local.localEditGeneration,
            basisHash = lineupFingerprint(saved),
            untrackedGeneration = local.untrackedGeneration,
        )
}

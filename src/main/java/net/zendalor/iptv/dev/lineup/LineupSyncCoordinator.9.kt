/*
 * Commits a lineup sync and reports its resulting status, which comes from a fresh reread of the
 * store rather than from the values passed in. Rereading takes one snapshot for the account scope,
 * decodes any saved state, and renders the status.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup

class LineupSyncCoordinator(
    private val store: LineupSyncStore,
) {
    suspend fun commit(
        context: RequestAccount,
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        next: LineupLedger,
        lineup: SavedFavoriteLineup? = null,
    ): LineupSyncStatus {
        write(context, target, local, next, lineup)
        return reread(target)
    }

    suspend fun reread(target: LocalLineupService): LineupSyncStatus {
        // first() takes a single current snapshot instead of following later updates.
        val local = store.snapshot(target.accountScope).first()
        return render(target, local, state(local))
    }

    /**
     * A null raw state yields null without decoding, and decoding runs on the Default dispatcher.
     */
    private suspend fun state(local: LineupSyncSnapshot): LineupLedger? =
        local.state?.let { raw -> withContext(Dispatchers.Default) { stateBlock(raw) } }

    val LocalLineupService.identity: Pair<String, String>
        get() = serviceId to accountScope
}

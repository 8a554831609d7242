/*
 * Holds a coroutine scope and a state-change callback for category sync, and defines a private
 * record type for one observed sync.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.CoroutineScope
import net.zendalor.iptv.dev.data.CategorySyncSnapshot

// Observation pairs a lineup service target, a sync snapshot, an epoch and the current sync status.
class CategorySyncCoordinator(
    private val scope: CoroutineScope,
    private val onStateChanged: () -> Unit,
) {

    /**
     * As a data class, two observations are equal only when their target, snapshot, epoch and
     * status are all equal.
     */
    private data class Observation(
        val target: LocalLineupService,
        val snapshot: CategorySyncSnapshot,
        val epoch: Long,
        val status: CategorySyncStatus,
    )

}

/*
 * Narrows each emitted status map to the entry for the target's storage identity and forwards it
 * downstream, or forwards null when that identity has no entry.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.FlowCollector

internal class StatusMapCollector(
    private val downstream: FlowCollector<LineupSyncKind?>,
    private val coordinator: LineupSyncCoordinator,
    private val target: LocalLineupService
) : FlowCollector<Map<LineupStorageIdentity, LineupSyncKind>> {
    override suspend fun emit(value: Map<LineupStorageIdentity, LineupSyncKind>) {
        downstream.emit(value[with(coordinator) { target.identity }])
    }
}

/*
 * Turns the shared status map into a per-target status flow. Every collection subscribes to the
 * upstream map through StatusMapCollector, so the target's identity is looked up again on each
 * emitted map.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class StatusMapFlow(
    private val upstream: Flow<Map<LineupStorageIdentity, LineupSyncKind>>,
    private val coordinator: LineupSyncCoordinator,
    private val target: LocalLineupService
) : Flow<LineupSyncKind?> {
    override suspend fun collect(collector: FlowCollector<LineupSyncKind?>) {
        upstream.collect(StatusMapCollector(collector, coordinator, target))
    }
}

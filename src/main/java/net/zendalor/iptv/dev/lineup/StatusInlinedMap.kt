/*
 * Turns a flow of observation maps into a flow of one service's observation, doing no work until
 * collected.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatusInlinedMap(
    private val source: Flow<Map<String, CategorySyncCoordinator.Observation>>,
    private val service: LocalLineupService,
) : Flow<CategorySyncCoordinator.Observation?> {
    override suspend fun collect(collector: FlowCollector<CategorySyncCoordinator.Observation?>) {
        // Each collection subscribes to the source again.
        source.collect(StatusInlinedMapCollector(collector, service))
    }
}

/*
 * Narrows each emitted map of observations to the entry for one service, forwarding null when that
 * service has no entry.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.FlowCollector

internal class StatusInlinedMapCollector(
    private val collector: FlowCollector<CategorySyncCoordinator.Observation?>,
    private val service: LocalLineupService,
) : FlowCollector<Map<String, CategorySyncCoordinator.Observation>> {
    override suspend fun emit(value: Map<String, CategorySyncCoordinator.Observation>) {
        collector.emit(value[service.serviceId])
    }
}

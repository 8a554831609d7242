/*
 * Turns each Preferences snapshot into a CategorySyncSnapshot by calling the repository's
 * categorySyncSnapshot with the fixed serviceId and lineupScope. It then emits the result
 * downstream, one output per input, in arrival order.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CategorySyncSnapshotCollector(
    private val collector: FlowCollector<CategorySyncSnapshot>,
    private val repository: SettingsRepository,
    private val serviceId: String,
    private val lineupScope: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val snapshot =
            repository.categorySyncSnapshot(
                snapshot = value,
                serviceId = serviceId,
                lineupScope = lineupScope
            )
        collector.emit(snapshot)
    }
}

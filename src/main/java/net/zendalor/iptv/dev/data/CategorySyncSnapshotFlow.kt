/*
 * Presents a Preferences flow as a flow of CategorySyncSnapshot values. Collecting it collects the
 * upstream through a CategorySyncSnapshotCollector bound to this serviceId and lineupScope, so the
 * mapping runs lazily in the collector's coroutine, once per snapshot.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CategorySyncSnapshotFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val serviceId: String,
    private val lineupScope: String
) : Flow<CategorySyncSnapshot> {
    override suspend fun collect(collector: FlowCollector<CategorySyncSnapshot>) {
        flow.collect(
            /* collector = */ CategorySyncSnapshotCollector(
            collector = collector,
            repository = repository,
            serviceId = serviceId,
            lineupScope = lineupScope
        )
        )
    }
}

/*
 * Presents a Preferences flow as a flow of lineup sync snapshots for the scope given at
 * construction.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LineupSyncSnapshotFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val scope: String,
) : Flow<LineupSyncSnapshot> {
    override suspend fun collect(collector: FlowCollector<LineupSyncSnapshot>) {
        // Every upstream emission yields one snapshot, so the snapshot is emitted again whenever
        // any preference changes.
        flow.collect(LineupSyncSnapshotCollector(collector, repository, scope))
    }
}

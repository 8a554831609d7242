/*
 * For every upstream Preferences value, forwards the lineup sync snapshot that the repository
 * derives for one fixed scope.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LineupSyncSnapshotCollector<T>(
    private val collector: FlowCollector<LineupSyncSnapshot>,
    private val repository: SettingsRepository,
    private val scope: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // repository.run brings the repository's Preferences extension into scope.
        collector.emit(repository.run { (value as Preferences).lineupSyncSnapshot(scope) })
    }
}

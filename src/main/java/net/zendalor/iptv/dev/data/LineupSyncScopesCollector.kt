/*
 * Maps each upstream Preferences value to the set of lineup sync scopes it holds and forwards that
 * set.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the scope names of all stored lineup sync state keys.
internal class LineupSyncScopesCollector<T>(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream values must be Preferences; a key named lineup_sync_state_v1_abc yields abc,
        // and keys without that prefix are dropped.
        val scopes = (value as Preferences).asMap().keys.mapNotNull { key ->
            key.name.takeIf { it.startsWith("lineup_sync_state_v1_") }
                ?.removePrefix("lineup_sync_state_v1_")
        }.toSet()
        collector.emit(scopes)
    }
}

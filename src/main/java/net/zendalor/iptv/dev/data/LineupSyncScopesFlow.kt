/*
 * Exposes a Preferences flow as a flow of lineup sync scope sets.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LineupSyncScopesFlow(
    private val flow: Flow<Preferences>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect subscribes to the upstream flow afresh and converts every emitted value
        // through a new collector.
        flow.collect(LineupSyncScopesCollector(collector))
    }
}

/*
 * Adapts a Preferences flow into a flow of program reminder lists read from one fixed string key.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramRemindersFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val key: Preferences.Key<String>,
) : Flow<List<AxisProgramReminder>> {
    override suspend fun collect(collector: FlowCollector<List<AxisProgramReminder>>) {
        // Each collect starts a new upstream collection, and every stored change yields a freshly
        // decoded list.
        flow.collect(ProgramRemindersCollector(collector, repository, key))
    }
}

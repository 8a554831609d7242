/*
 * Decodes the reminder string stored under one key in each upstream Preferences value and forwards
 * the resulting reminder list.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramRemindersCollector<T>(
    private val collector: FlowCollector<List<AxisProgramReminder>>,
    private val repository: SettingsRepository,
    private val key: Preferences.Key<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // preferences[key] is null when the key is absent, and decodeProgramReminders is called on
        // that nullable value directly.
        collector.emit(repository.run {
            (value as Preferences)[key].decodeProgramReminders()
        })
    }
}

/*
 * Emits each snapshot's last successful channel id downstream, or null when the key is unset.
 * Repeated equal values are still emitted.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastSuccessfulChannelIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.lastSuccessfulChannelId])
    }
}

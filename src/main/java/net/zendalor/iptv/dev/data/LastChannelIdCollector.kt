/*
 * Maps each preferences snapshot to its last channel id and emits that downstream. It emits null
 * when the key is unset and does not skip repeated values.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastChannelIdCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.lastChannelId])
    }
}

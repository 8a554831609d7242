/*
 * Exposes the last successful channel id as a flow. Each collection wraps the collector in a
 * LastSuccessfulChannelIdCollector and collects the source flow.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSuccessfulChannelIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastSuccessfulChannelIdCollector(collector))
    }
}

/*
 * Exposes the last channel id as a flow. Every collection runs the source preferences flow through
 * a LastChannelIdCollector.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastChannelIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastChannelIdCollector(collector))
    }
}

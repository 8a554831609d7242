/*
 * Wraps a Preferences flow so that each collection installs a CategoryPersonalizationCollector.
 * The upstream runs only while this flow is collected, and every upstream snapshot yields exactly
 * one CategoryPersonalization for the given serviceId.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryPersonalizationFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val serviceId: String
) : Flow<CategoryPersonalization> {
    override suspend fun collect(collector: FlowCollector<CategoryPersonalization>) {
        flow.collect(
            /* collector = */ CategoryPersonalizationCollector(
            collector = collector,
            repository = repository,
            serviceId = serviceId
        )
        )
    }
}

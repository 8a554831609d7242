/*
 * Adapts a stream of DataStore Preferences snapshots into CategoryPersonalization values: each
 * snapshot goes to the repository's savedCategories with the fixed serviceId, and the result is
 * forwarded downstream.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryPersonalizationCollector(
    private val collector: FlowCollector<CategoryPersonalization>,
    private val repository: SettingsRepository,
    private val serviceId: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val personalization =
            repository.savedCategories(
                snapshot = value,
                serviceId = serviceId
            )
        collector.emit(personalization)
    }
}

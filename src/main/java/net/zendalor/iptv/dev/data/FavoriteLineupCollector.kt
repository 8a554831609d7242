/*
 * Maps each Preferences snapshot to the account's SavedFavoriteLineup through the repository and
 * emits it, possibly null, to the downstream collector, with one emission per upstream snapshot.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteLineupCollector(
    private val collector: FlowCollector<SavedFavoriteLineup?>,
    private val repository: SettingsRepository,
    private val accountScope: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val lineup =
            repository.savedFavoriteLineup(
                preferences = value,
                accountScope = accountScope
            )
        collector.emit(lineup)
    }
}

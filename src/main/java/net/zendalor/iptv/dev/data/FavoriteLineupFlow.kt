/*
 * Exposes a Preferences flow as a flow of nullable SavedFavoriteLineup for one accountScope. Each
 * collection runs the upstream through a fresh FavoriteLineupCollector, so nothing is computed
 * until the flow is collected.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteLineupFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val accountScope: String
) : Flow<SavedFavoriteLineup?> {
    override suspend fun collect(collector: FlowCollector<SavedFavoriteLineup?>) {
        flow.collect(
            /* collector = */ FavoriteLineupCollector(
            collector = collector,
            repository = repository,
            accountScope = accountScope
        )
        )
    }
}

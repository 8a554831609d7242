/*
 * Adapts SettingsRepository to LineupSyncStore. Lineup sync state is keyed by a scope string,
 * while category state is keyed by a target's service id and account scope. Every method forwards
 * to the repository and keeps no state of its own.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

import net.zendalor.iptv.dev.data.CategorySyncSnapshot
import net.zendalor.iptv.dev.data.LineupSwitchCategories
import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository

internal class SettingsLineupSyncStore(
    private val settings: SettingsRepository,
) : LineupSyncStore {
    override fun scopes(): Flow<Set<String>> = settings.lineupSyncScopes()

    /**
     * Suspends until the category snapshot flow emits once and returns that value, so callers get
     * a single read rather than a stream.
     */
    override suspend fun categories(target: LocalLineupService): CategorySyncSnapshot =
        settings.categorySyncSnapshot(target.serviceId, target.accountScope).first()

    override fun snapshot(scope: String): Flow<LineupSyncSnapshot> = settings.lineupSyncSnapshot(scope)

    override suspend fun update(
        scope: String,
        expected: LineupSyncSnapshot?,
        state: String,
        lineup: SavedFavoriteLineup?,
        switchCategories: LineupSwitchCategories?,
        allowed: () -> Boolean,
    ): Boolean =
        settings.updateLineupSync(scope, expected, state, lineup, switchCategories, allowed)
}

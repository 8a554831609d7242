/*
 * Declares storage for per-scope lineup sync snapshots. It offers observable flows for one scope
 * and for the set of scopes, and a suspending update that takes the expected prior snapshot and an
 * allowed callback and returns a Boolean. It also offers a category lookup for a local service.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.Flow
import net.zendalor.iptv.dev.data.CategorySyncSnapshot
import net.zendalor.iptv.dev.data.LineupSwitchCategories
import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup

interface LineupSyncStore {
    fun snapshot(scope: String): Flow<LineupSyncSnapshot>
    fun scopes(): Flow<Set<String>>
    suspend fun update(
        scope: String,
        expected: LineupSyncSnapshot?,
        state: String,
        lineup: SavedFavoriteLineup?,
        switchCategories: LineupSwitchCategories? = null,
        allowed: () -> Boolean,
    ): Boolean
    suspend fun categories(target: LocalLineupService): CategorySyncSnapshot
}

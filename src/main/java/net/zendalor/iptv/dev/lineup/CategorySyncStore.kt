/*
 * Stores category sync state per local lineup service. snapshot streams the current value, or
 * null. update applies settings against an expected snapshot and returns whether it succeeded.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.Flow
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySyncSnapshot

interface CategorySyncStore {
    fun snapshot(target: LocalLineupService): Flow<CategorySyncSnapshot>
    suspend fun update(
        target: LocalLineupService,
        expected: CategorySyncSnapshot,
        state: String,
        apply: CategoryPersonalization,
        allowed: () -> Boolean
    ): Boolean
}

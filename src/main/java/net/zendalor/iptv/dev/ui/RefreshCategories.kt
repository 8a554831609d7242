/*
 * Suspending wrapper that asks the category coordinator to refresh one local lineup service.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.CategorySyncCoordinator
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal suspend fun refreshCategories(
    categories: CategorySyncCoordinator,
    target: LocalLineupService,
) {
    categories.refresh(target)
}

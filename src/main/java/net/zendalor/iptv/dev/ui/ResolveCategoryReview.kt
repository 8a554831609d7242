/*
 * Resolves a pending category review for a local service from the account or TV side, and warns
 * through notice if a newer review appears.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.lineup.CategoryReview
import net.zendalor.iptv.dev.lineup.CategorySyncCoordinator
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal suspend fun resolveCategoryReview(
    categories: CategorySyncCoordinator,
    target: LocalLineupService,
    reviewed: CategoryReview,
    useAccount: Boolean,
    notice: MutableState<String?>,
) {
    val next = categories.resolve(target, reviewed, useAccount)
    // True only when the result still holds a review that differs from the resolved one; a null
    // review leaves notice untouched.
    val changed = next.review?.let { it != reviewed } == true
    if (changed) {
        notice.value = "Categories changed again. Review the latest settings."
    }
}

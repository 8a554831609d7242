/*
 * Snapshot comparing local and account category settings for one service.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.CategoryPersonalization

data class CategoryReview(
    val target: LocalLineupService,
    val key: LineupServiceKey,
    val epoch: Long,
    val revision: Long,
    val mutationId: String,
    val generation: Long,
    val local: CategoryPersonalization,
    val account: CategoryPersonalization,
) {
    /**
     * Revision 0 marks that the account has no stored settings.
     */
    val accountExists: Boolean get() = revision != 0L
}

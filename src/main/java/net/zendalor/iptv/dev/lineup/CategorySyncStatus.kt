/*
 * Pairs a sync kind with an optional revision, review and waiting flag.
 */
package net.zendalor.iptv.dev.lineup

data class CategorySyncStatus(
    val kind: LineupSyncKind,
    val revision: Long? = null,
    val review: CategoryReview? = null,
    val waitingForCustomization: Boolean = false
)

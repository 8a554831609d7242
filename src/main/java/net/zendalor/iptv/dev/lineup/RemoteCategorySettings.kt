/*
 * Pairs category personalization settings with the revision and last mutation id they came with;
 * checkLineup rejects invalid values at construction.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.CategoryPersonalization

data class RemoteCategorySettings(
    val revision: Long,
    val lastMutationId: String,
    val settings: CategoryPersonalization,
) {
    // Revision must be positive and below 2^53; the mutation id must be a UUID.
    init { checkLineup(revision in 1L until 9_007_199_254_740_992L && lastMutationId.isLineupUuid()) }
}

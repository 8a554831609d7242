/*
 * Pairs a lineup snapshot with its revision and last mutation id, validated at construction by
 * checkLineup.
 */
package net.zendalor.iptv.dev.lineup

data class RemoteLineup(
    val revision: Long,
    val lastMutationId: String,
    val snapshot: LineupSnapshot,
) {
    // Revision must be positive and below 2^53; the mutation id must be a UUID.
    init { checkLineup(revision in 1L until 9_007_199_254_740_992L && lastMutationId.isLineupUuid()) }
}

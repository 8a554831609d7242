/*
 * Bundles a review token, a competing-edits flag and per-channel differences.
 */
package net.zendalor.iptv.dev.lineup

data class LineupReview(
    val token: LineupReviewToken,
    val competingEdits: Boolean,
    val changes: List<LineupChannelDifference>,
)

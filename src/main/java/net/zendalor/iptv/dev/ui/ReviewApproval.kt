/*
 * Keeps a review approval only while its token still matches; forCurrent returns null once the
 * current token differs or is null.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupReviewToken

data class ReviewApproval(val source: ReviewSource, val token: LineupReviewToken) {
    fun forCurrent(current: LineupReviewToken?): ReviewApproval? =
        takeIf { token == current }
}

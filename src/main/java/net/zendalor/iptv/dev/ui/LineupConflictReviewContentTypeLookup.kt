/*
 * Turns an index into a content type by applying the function to that list item; null is allowed.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupChannelDifference

private class LineupConflictReviewContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<LineupChannelDifference>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

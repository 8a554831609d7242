/*
 * Turns an index into a key by applying the key function to that list item.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupChannelDifference

private class LineupConflictReviewKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<LineupChannelDifference>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

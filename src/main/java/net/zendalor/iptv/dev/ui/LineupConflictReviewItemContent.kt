/*
 * Draws one difference row for each lazy list index. While busy, the row gets the safe focus
 * requester; otherwise it gets the choices requester.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import net.zendalor.iptv.dev.lineup.LineupChannelDifference

private class LineupConflictReviewItemContent(
    private val items: List<LineupChannelDifference>,
    private val busy: Boolean,
    private val safeFocus: FocusRequester,
    private val choicesFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Busy is fixed when this is built, so a change needs a new instance.
        DifferenceRow(items[index], if (busy) safeFocus else choicesFocus)
    }
}

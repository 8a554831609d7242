/*
 * Draws one search-result row in a lazy list. The row marks itself selected, favorite or current from the focus state, safeIndex and the channel
 * id sets passed in at construction.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AxisSearchResultsItemContent(
    private val items: List<AxisSearchResult>,
    private val resultsFocused: Boolean,
    private val safeIndex: Int,
    private val favoriteChannelIds: Set<String>,
    private val currentChannelId: String,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val result = items[index]
        // Only the row at safeIndex is selected, and only while the results list is focused.
        AxisSearchResultRow(
            result = result,
            selected = resultsFocused && index == safeIndex,
            favorite = result.channel.id.value in favoriteChannelIds,
            playing = result.channel.id.value == currentChannelId,
        )
    }
}

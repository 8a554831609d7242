/*
 * Renders one row of the guide's channel list inside an indexed lazy list. It looks up the channel
 * at the given index and draws a TimelineGuideRow from the captured ids, sets and maps. The state
 * holders selectedIndex, favoriteMoveMode and displayChannels are read on each run, so their
 * current values apply; the other fields stay fixed for this instance.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

class GuideCategoryChannelItemContent(
    val items: List<AxisChannel>,
    val currentChannelId: String,
    val favoriteChannelIds: Set<String>,
    val selectedCategory: String,
    val displayedMyChannelSlots: Map<String, Int>,
    val snappedFavoriteSlots: Map<String, Int>,
    val epgByChannelId: Map<String, ChannelEpgSnapshot>,
    val cursorStart: Long,
    val reminderProgramIds: Set<String>,
    val selectedIndex: MutableIntState,
    val favoriteMoveMode: MutableState<Boolean>,
    val displayChannels: MutableState<List<AxisChannel>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items or this read throws.
        val channel = items[index]
        // canMoveUp and canMoveDown need the row itself unsnapped plus an unsnapped channel
        // before or after it in displayChannels. With [A, B, C] and only A snapped, row 1 gets
        // canMoveUp false (only A lies before it) and canMoveDown true (C).
        TimelineGuideRow(
            channel = channel,
            isCurrent = channel.id.value == currentChannelId,
            isSelected = index == selectedIndex.intValue,
            isFavorite = channel.id.value in favoriteChannelIds,
            favoriteNumber = if (selectedCategory == "My Channels") {
                // Uses the stored slot, else the 1-based position: index 4 with no entry shows
                // 5.
                displayedMyChannelSlots[channel.id.value] ?: (index + 1)
            } else {
                // Categories other than "My Channels" show no slot.
                null
            },
            isSnapped = channel.id.value in snappedFavoriteSlots,
            moveMode = favoriteMoveMode.value && index == selectedIndex.intValue,
            canMoveUp = channel.id.value !in snappedFavoriteSlots && displayChannels.value.take(index).any { it.id.value !in snappedFavoriteSlots },
            canMoveDown = channel.id.value !in snappedFavoriteSlots && displayChannels.value.drop(index + 1).any { it.id.value !in snappedFavoriteSlots },
            epgSnapshot = epgByChannelId[channel.id.value] ?: ChannelEpgSnapshot(),
            cursorStart = cursorStart,
            reminderProgramIds = reminderProgramIds
        )
    }
}

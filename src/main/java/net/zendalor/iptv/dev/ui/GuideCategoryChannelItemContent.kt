/*
 * Renders one row of the guide's channel list inside an indexed lazy list. It looks up the channel
 * at the given index and draws a TimelineGuideRow from the captured ids, sets and maps. The state
 * holders selectedIndex, favoriteMoveMode and displayChannels are read on each run, so their
 * current values apply; the other fields stay fixed for this instance.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

class GuideCategoryChannelItemContent(
    val items: List<AxisChannel>,
    val currentChannelId: String,
    val favoriteChannelIds: Set<String>,
    val selectedCategory: String,
    val displayedMyChannelSlots: Map<String, Int>,
    val snappedFavoriteSlots: Map<String, Long>,
    val epgByChannelId: Map<String, ChannelEpgSnapshot>,
    val cursorStart: Long,
    val reminderProgramIds: Set<String>,
    val selectedIndex: MutableIntState,
    val favoriteMoveMode: MutableState<Boolean>,
    val displayChannels: MutableState<List<AxisChannel>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Fold the scope and index change state into the dirty flags.
        var dirty = changed
        // If the caller's flags carry no scope bits, ask the composer whether scope changed and
        // record 4 for changed or 2 for unchanged.
        if ((changed and 6) == 0) dirty = changed or (if (composer.changed(scope)) 4 else 2)
        // Same for index, recording 32 or 16.
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // shouldExecute decides from whether the masked flags differ from 146 and from the lowest
        // bit; when it says no, skipToGroupEnd keeps the earlier output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // index must lie within items or this read throws.
            val channel = items[index]
            composer.startReplaceGroup(423841109)
            sourceInformation(composer, "CN(index,channel)*1845@86699L1560:GuideScreen.kt#k6rl2l")
            // canMoveUp and canMoveDown need the row itself unsnapped plus an unsnapped channel
            // before or after it in displayChannels. With [A, B, C] and only A snapped, row 1 gets
            // canMoveUp false (only A lies before it) and canMoveDown true (C).
            TimelineGuideRow(
                channel = channel,
                isCurrent = channel.id == currentChannelId,
                isSelected = index == selectedIndex.intValue,
                isFavorite = channel.id in favoriteChannelIds,
                managementSlot = if (selectedCategory == "My Channels") {
                    // Uses the stored slot, else the 1-based position: index 4 with no entry shows
                    // 5.
                    displayedMyChannelSlots[channel.id] ?: (index + 1)
                } else {
                    // Categories other than "My Channels" show no slot.
                    null
                },
                isSnapped = channel.id in snappedFavoriteSlots,
                favoritesMoveMode = favoriteMoveMode.value && index == selectedIndex.intValue,
                canMoveUp = channel.id !in snappedFavoriteSlots && displayChannels.value.take(index).any { it.id !in snappedFavoriteSlots },
                canMoveDown = channel.id !in snappedFavoriteSlots && displayChannels.value.drop(index + 1).any { it.id !in snappedFavoriteSlots },
                epg = epgByChannelId[channel.id],
                cursorStart = cursorStart,
                reminderScheduledEpgIds = reminderProgramIds,
                composer,
                0,
                0
            )
            // Closes the group opened above; the two calls must stay paired on this path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

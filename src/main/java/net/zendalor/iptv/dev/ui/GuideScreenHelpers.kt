/*
 * Holds private helpers for a guide screen. One resolves which category index to focus, writes it
 * into caller-owned index states and then opens the category list through the drawer navigation.
 * Another forwards a channel tap as a key, a third assigns slot numbers to channels, and the last
 * lays content out in a top-start column.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey

/**
 * Always the first category in the drawer, and the fallback whenever the chosen category is
 * unknown or leaves the lineup.
 */
internal const val AXIS_FAVORITES_CATEGORY = "My Channels"

internal fun restoreRailSelection(
    categories: List<String>,
    lastIndex: Int,
    navigation: GuideDrawerNavigation,
    selectedCategory: MutableState<String>,
    currentIndex: MutableIntState,
    pendingIndex: MutableIntState,
) {
    // If the selected category is not in the list, the current index is clamped instead; with
    // three categories (lastIndex 2) and a current index of 5, this gives 2.
    val categoryIndex = categories.indexOf(selectedCategory.value).takeIf { it >= 0 }
        ?: currentIndex.intValue.coerceIn(0, lastIndex)
    // Pending and current indexes are set to the same value before the categories are shown.
    pendingIndex.intValue = categoryIndex
    currentIndex.intValue = categoryIndex
    navigation.showCategories()
}
internal fun notifyChannelClick(onChannelClick: (ServiceChannelKey) -> Unit, serviceId: String, channel: AxisChannel) {
    // The key carries the service id and the channel id.
    onChannelClick(ServiceChannelKey(serviceId, channel.id))
}
// Keeps positive snapped slots and gives every other channel the lowest slot number not yet taken.
internal fun resolveProspectiveMyChannelSlots(
    channels: List<AxisChannel>,
    snappedFavoriteSlots: Map<String, Int>,
): Map<String, Int> {
    if (channels.isEmpty()) return emptyMap()

    // Positive snapped slots are reserved first, so new numbers skip them. With snapped {b: 1} and
    // channels a, b, c, a gets 2, b keeps 1 and c gets 3.
    val occupied = snappedFavoriteSlots.values.filter { it > 0 }.toMutableSet()
    val resolved = LinkedHashMap<String, Int>()
    var nextFreeSlot = 1

    channels.forEach { channel ->
        val channelId = channel.id.value
        val currentSlot = snappedFavoriteSlots[channelId]
        // Zero or negative snapped values count as unassigned. Two channels snapped to the same
        // slot both keep it.
        if (currentSlot != null && currentSlot > 0) {
            resolved[channelId] = currentSlot
        } else {
            while (nextFreeSlot in occupied) {
                nextFreeSlot += 1
            }
            resolved[channelId] = nextFreeSlot
            occupied += nextFreeSlot
            // The counter only moves forward, so each free slot is handed out at most once.
            nextFreeSlot += 1
        }
    }

    return resolved
}
@Composable
internal fun GuideSurfaceLayout(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/*
 * Renders the two quick-menu panels shown over playback: a channel list and a list of TV services
 * and actions, plus the small helpers they share. Both panels hold no state of their own. The
 * caller passes in the selection (an index or a `QuickMenuDestination`), the flags and the
 * `LazyListState`, and the panels only draw from them. The channel rows get a no-op `onClick`, so
 * a selection change arrives only through new parameters. Each panel stacks a header, an optional
 * notice badge, a weighted `LazyColumn` and a `QuickMenuHint` footer inside the `quickPanel`
 * frame.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.flow.first
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

/**
 * Draws the channel list for the browsed category. `selectedIndex` picks the highlighted row, and
 * the same row becomes the moving row while `moveMode` is on. Favorite slot numbers come from two
 * maps: `snappedFavoriteSlots` overrides `favoriteSlotByChannelId` only outside move mode.
 */
@Composable
fun QuickChannelMenu(
    favoriteChannels: List<AxisChannel>,
    browseCategory: String,
    selectedIndex: Int,
    moveMode: Boolean,
    notice: String?,
    favoriteSlotByChannelId: Map<String, Int>,
    snappedFavoriteSlots: Map<String, Int>,
    epgByChannelId: Map<String, ChannelEpgSnapshot>,
    listState: LazyListState,
    serviceName: String,
    modifier: Modifier = Modifier
) {
    // Compared with the literal category title. It changes the empty-state wording and decides
    // whether list keys can be plain channel ids.
    val isFavorites = browseCategory == "My Channels"
    // Clamps the highlight into the list's range, so size 5 with index 9 gives 4.
    // `coerceAtLeast(0)` keeps the range at 0..0 for an empty list, because 0..-1 would make
    // `coerceIn` throw.
    val safeIndex = selectedIndex.coerceIn(0, (favoriteChannels.size - 1).coerceAtLeast(0))

    // The padding before `quickPanel` is an outer margin with no end side. The padding after it
    // insets the content inside the frame.
    Column(
        modifier = modifier
            .padding(start = 14.dp, top = 14.dp, bottom = 14.dp)
            .quickPanel()
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title take the leftover width, so the MOVE badge always keeps
            // its space at the end of the row.
            Text(
                text = browseCategory,
                modifier = Modifier.weight(1f),
                color = AxisColors.textPrimary,
                fontSize = 20.sp,
                fontFamily = axisDisplayFontFamily,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (moveMode) {
                QuickMenuBadge("MOVE", AxisColors.warning)
            }
        }
        // Builds the subtitle line. For example, a blank service name with one channel gives "TV
        // service - 1 channel", and three channels give "... - 3 channels".
        Text(
            text = buildString {
                append(serviceName.ifBlank { "TV service" })
                append(" - ")
                append(
                    if (favoriteChannels.size == 1) {
                        "1 channel"
                    } else {
                        "${favoriteChannels.size} channels"
                    }
                )
            },
            color = AxisColors.blueSoft,
            fontSize = 12.sp,
            fontFamily = axisBodyFontFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The notice is hidden during move mode. The exact text "SNAPPED" gets the gold color, and
        // any other notice is drawn in the success color.
        if (!moveMode && notice != null) {
            Spacer(Modifier.height(7.dp))
            QuickMenuBadge(
                text = notice,
                color = if (notice == "SNAPPED") AxisColors.snapGold else AxisColors.success
            )
        }
        Spacer(Modifier.height(7.dp))

        // The empty state takes the weighted space too, so the hint footer still sits at the
        // bottom of the panel.
        if (favoriteChannels.isEmpty()) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (isFavorites) "My Channels is empty." else "No channels in this category.",
                    color = AxisColors.textPrimary,
                    fontSize = 17.sp,
                    fontFamily = axisBodyFontFamily,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = if (isFavorites) {
                        "Browse the Guide or Search, then hold OK to add a channel to My Channels."
                    } else {
                        "Choose another category in the Guide."
                    },
                    color = AxisColors.textSecondary,
                    fontSize = 13.sp,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 7.dp)
                )
            }
        } else {
            // Scrolls with the `listState` the caller passes in, so the caller can read or change
            // the scroll position.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                items(
                    count = favoriteChannels.size,
                    // Outside My Channels the same channel may appear more than once, so the index keeps keys unique
                    key = { channelIndex ->
                        val channel = favoriteChannels[channelIndex]
                        if (isFavorites) channel.id.value else "$channelIndex:${channel.id.value}"
                    }
                ) { index ->
                    val channel = favoriteChannels[index]
                    // Outside move mode a snapped slot wins: with snapped 7 and stored 3, the row
                    // shows 7. In move mode only the stored slot is shown, here 3.
                    val displayedSlots = if (!moveMode) {
                        favoriteSlotByChannelId + snappedFavoriteSlots
                    } else {
                        favoriteSlotByChannelId
                    }
                    // Every row uses the clamped index, so exactly one row is selected whenever
                    // the list is not empty.
                    QuickChannelMenuItem(
                        index,
                        channel,
                        safeIndex,
                        isFavorites,
                        snappedFavoriteSlots,
                        moveMode,
                        displayedSlots,
                        epgByChannelId,
                        favoriteChannels,
                    )
                }
            }
        }

        // The footer text depends on the mode. The scroll hint is added only when there are at
        // least 12 channels.
        QuickMenuHint(
            when {
                moveMode -> "Hold ↑/↓ to move fast · OK Save"
                favoriteChannels.size >= 12 -> "Hold ↑/↓ to scroll · LEFT Services · RIGHT Close · Hold BACK Live TV"
                else -> "LEFT Services · RIGHT Close · Hold BACK Live TV"
            }
        )
    }
}

/**
 * Draws the services panel: service entries and actions in a scrolling list, with the shortcut
 * entries in a separate row under it. `selectedEntry` can point into either part, and the footer
 * hint switches to match.
 */
@Composable
fun QuickServiceMenu(
    serviceNames: Map<String, String>,
    selectedEntry: QuickMenuDestination?,
    browsedServiceId: String,
    playingServiceId: String,
    multiViewEnabled: Boolean,
    multiViewConnectionLimit: Int,
    favoriteCount: Int,
    updateVisible: Boolean,
    remindersAvailable: Boolean,
    lineupEntry: LineupNoticeEntry?,
    notice: String?,
    listState: LazyListState,
    modifier: Modifier = Modifier
) {
    // The destinations come from the service ids (the map keys) and the flags for update,
    // reminders and lineup. `serviceNames` also supplies the labels for each item.
    val destinations = quickMenuDestinations(
        serviceNames.keys,
        updateVisible,
        remindersAvailable,
        lineupEntry != null
    )
    // Shortcuts are shown in their own row below the list
    val listDestinations = destinations.filterNot {
        it in quickShortcuts
    }
    // This is -1 when the selection is a shortcut or is not in the list. The effect then does
    // nothing.
    val destinationIndex = listDestinations.indexOf(selectedEntry)

    // Scroll the selected entry into view once the list has laid out its items
    LaunchedEffect(selectedEntry, destinations) {
        if (destinationIndex < 0) return@LaunchedEffect

        // Waits for the first layout that has items, because before that the visible list is empty
        // and every entry would look off screen.
        val isVisible = snapshotFlow { listState.layoutInfo.visibleItemsInfo }
            .first { it.isNotEmpty() }
            .any { it.index == destinationIndex }

        if (!isVisible) {
            // This puts the selected item at the top of the viewport.
            listState.scrollToItem(destinationIndex)
        }
    }

    Column(
        modifier = modifier
            .padding(start = 14.dp, top = 14.dp, bottom = 14.dp)
            .quickPanel()
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "TV services",
            color = AxisColors.textPrimary,
            fontSize = 23.sp,
            fontFamily = axisDisplayFontFamily,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(5.dp))

        // The notice badge here always uses the warning color, unlike the channel panel.
        if (notice != null) {
            QuickMenuBadge(notice, AxisColors.warning)
            Spacer(Modifier.height(8.dp))
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // The prefixes keep a service key and an action key apart even when a service id
            // equals an action name.
            items(
                count = listDestinations.size,
                key = { index ->
                    when (val itemDestination = listDestinations[index]) {
                        is QuickMenuDestination.Service -> "service:${itemDestination.serviceId}"
                        is QuickMenuDestination.Action -> "action:${itemDestination.name}"
                    }
                }
            ) { index ->
                QuickServiceMenuItemContent(
                    items = listDestinations,
                    selectedEntry = selectedEntry,
                    serviceNames = serviceNames,
                    multiViewEnabled = multiViewEnabled,
                    playingServiceId = playingServiceId,
                    browsedServiceId = browsedServiceId,
                    multiViewConnectionLimit = multiViewConnectionLimit,
                    favoriteCount = favoriteCount,
                    lineupEntry = lineupEntry
                )(this, index)
            }
        }

        Spacer(Modifier.height(5.dp))
        // Gets the selection so it can mark a chosen shortcut, and the multi-view flag.
        QuickShortcutRow(selectedEntry, multiViewEnabled)
        // The hint describes left/right navigation when a shortcut is selected, and the list
        // controls otherwise.
        QuickMenuHint(
            if (selectedEntry in quickShortcuts) {
                "← → Choose · OK Open · ↑ Services"
            } else {
                "OK Open · RIGHT Channels · HOLD BACK Live TV"
            }
        )
    }
}

/**
 * A one-line pill label. Its fill is the text color at 12% alpha, so the badge tint always matches
 * its text.
 */
@Composable
internal fun QuickMenuBadge(
    text: String,
    color: Color
) {
    Text(
        text = text,
        color = color,
        fontSize = 9.sp,
        fontFamily = axisBodyFontFamily,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(
                color.copy(alpha = 0.12f),
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * A footer with a 1dp divider above centered muted text. The text is capped at two lines so long
 * hints cannot push the list up much further.
 */
@Composable
private fun QuickMenuHint(text: String) {
    Spacer(Modifier.height(5.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AxisColors.divider)
    )
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 3.dp),
        color = AxisColors.textMuted,
        fontSize = 10.sp,
        lineHeight = 12.sp,
        fontFamily = axisBodyFontFamily,
        textAlign = TextAlign.Center,
        maxLines = 2
    )
}

/**
 * A fixed-height (44dp) selectable row. Selection adds the focused surface, a 2dp blue border, a
 * bolder title and an accent bar. The bar sits in an 8dp slot that is always reserved, so the
 * title does not shift when selection changes.
 */
@Composable
internal fun QuickMenuControlRow(
    title: String,
    selected: Boolean,
    enabled: Boolean = true,
    supporting: @Composable () -> Unit
) {
    val rowShape = RoundedCornerShape(9.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(
                color = if (selected) {
                    AxisColors.surfaceFocused
                } else {
                    AxisColors.backgroundSoft.copy(alpha = 0.48f)
                },
                shape = rowShape
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) AxisColors.blueSoft else AxisColors.divider,
                shape = rowShape
            )
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(8.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.CenterStart
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(24.dp)
                        .background(AxisColors.electricBlue, RoundedCornerShape(99.dp))
                )
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // `enabled` changes only the title color. The row still draws its selection state when
            // it is disabled.
            Text(
                text = title,
                color = if (enabled) AxisColors.textPrimary else AxisColors.textMuted,
                fontSize = 16.sp,
                fontFamily = axisBodyFontFamily,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The supporting content is stacked under the title with 4dp spacing, inside the fixed
            // row height.
            supporting()
        }
    }
}

/**
 * Gives a panel its translucent rounded background and a thin border with the same 14dp shape. It
 * does not clip the content; it only draws behind it and around its edge.
 */
fun Modifier.quickPanel(): Modifier {
    val panelShape = RoundedCornerShape(14.dp)
    return this
        .background(
            AxisColors.backgroundSoft.copy(alpha = 0.78f),
            panelShape
        )
        .border(
            width = 1.dp,
            color = AxisColors.blueMuted.copy(alpha = 0.75f),
            shape = panelShape
        )
}

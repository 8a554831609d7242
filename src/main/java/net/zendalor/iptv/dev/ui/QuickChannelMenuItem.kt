/*
 * Draws one fixed 45dp row whose look depends on three inputs: whether its index matches
 * safeSelectedIndex, whether move mode is on, and whether the channel holds a snapped favorite
 * slot while the My Channels list is shown. The number column shows either a favorite position or
 * the channel's own number. The logo box hands RemoteChannelLogo a two-letter initials label as
 * content. The second text line asks quickGuideNowTitle for the programme at the current time. In
 * move mode, the selected row's arrows light up only where an unsnapped favorite lies in that
 * direction.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

/**
 * One row of the quick channel menu: number, logo, name, current programme and,
 * while moving a favorite, the up/down hints.
 */
@Composable
internal fun QuickChannelMenuItem(
    index: Int,
    channel: AxisChannel,
    safeSelectedIndex: Int,
    browsingMyChannels: Boolean,
    snappedFavoriteSlots: Map<String, Int>,
    moveMode: Boolean,
    favoriteSlotByChannelId: Map<String, Int>,
    epgByChannelId: Map<String, ChannelEpgSnapshot>,
    favoriteChannels: List<AxisChannel>,
) {
    val selected = index == safeSelectedIndex
    // A channel counts as favorite only while browsing My Channels, so a snapped channel in any
    // other list gets no gold stripe or gold number.
    val favorite = browsingMyChannels && snappedFavoriteSlots.containsKey(channel.id.value)
    // The accent colours only the selected row's border and number, turning to the warning colour
    // while a favorite is being moved.
    val accent = if (moveMode) AxisColors.warning else AxisColors.blueSoft
    val shape = RoundedCornerShape(9.dp)

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(
                color = when {
                    // Move mode is tested before plain selection, since the bare selected branch
                    // would otherwise also match and hide the warning tint.
                    selected && moveMode -> AxisColors.warning.copy(alpha = 0.17f)
                    selected -> AxisColors.surfaceFocused
                    else -> AxisColors.backgroundSoft.copy(alpha = 0.48f)
                },
                shape = shape,
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) accent else AxisColors.divider,
                shape = shape,
            )
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        // The 6dp box is always laid out, so numbers and logos stay aligned whether or not the
        // stripe is drawn.
        Box(
            modifier = Modifier
                .width(6.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (favorite) {
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(25.dp)
                        .background(AxisColors.snapGold, RoundedCornerShape(99.dp)),
                )
            }
        }

        Text(
            text = if (browsingMyChannels) {
                (favoriteSlotByChannelId[channel.id.value] ?: index + 1).toString()
            } else {
                channel.number.toString()
            },
            modifier = Modifier.width(32.dp),
            color = if (favorite) AxisColors.snapGold else if (selected) accent else AxisColors.textMuted,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = axisBodyFontFamily,
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
            maxLines = 1,
        )

        Spacer(Modifier.width(8.dp))

        Box(
            modifier = Modifier
                .size(29.dp)
                .background(AxisColors.surfaceFocused, RoundedCornerShape(8.dp))
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            RemoteChannelLogo(
                url = channel.logoUrl,
                contentDescription = "${channel.displayName} logo",
                modifier = Modifier.fillMaxSize(),
            ) {
                // The content lambda given to RemoteChannelLogo shows the first two characters of
                // the name in upper case, so "news" gives "NE".
                Text(
                    text = channel.displayName.take(2).uppercase(),
                    color = AxisColors.textPrimary,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = axisBodyFontFamily,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = channel.displayName,
                color = AxisColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = axisBodyFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = quickGuideNowTitle(channel, epgByChannelId[channel.id.value], System.currentTimeMillis() / 1000L),
                modifier = Modifier.padding(top = 0.dp),
                color = AxisColors.textSecondary,
                fontSize = 12.sp,
                fontFamily = axisBodyFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Arrows appear only on the selected row in move mode, and only when it is not snapped;
        // snapped rows never show them.
        if (selected && moveMode && !favorite) {
            Spacer(Modifier.width(6.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "▲",
                    color = if (favoriteChannels.take(index).any { !snappedFavoriteSlots.containsKey(it.id.value) }) {
                        AxisColors.warning
                    } else {
                        AxisColors.textMuted.copy(alpha = 0.36f)
                    },
                    fontSize = 12.sp,
                    fontFamily = axisBodyFontFamily,
                )
                Text(
                    text = "▼",
                    color = if (favoriteChannels.drop(index + 1).any { !snappedFavoriteSlots.containsKey(it.id.value) }) {
                        AxisColors.warning
                    } else {
                        AxisColors.textMuted.copy(alpha = 0.36f)
                    },
                    fontSize = 12.sp,
                    fontFamily = axisBodyFontFamily,
                )
            }
        }
    }
}

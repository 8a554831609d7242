/*
 * Draws two small pieces of guide UI: a framed logo mark for a channel, and the pill row of
 * actions offered on a favourite. The mark passes the logo URL to RemoteChannelLogo and supplies
 * monogram text as that call's trailing content. The strip picks its action list from the snapped
 * flag and highlights one entry by its position in that list. Neither function keeps state; the
 * caller owns the selection index and the snapped flag and must keep them in step.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.AxisChannel

// Small framed channel logo; falls back to the channel's monogram.
@Composable
internal fun SearchChannelMark(channel: AxisChannel) {
    // One shape is used for both background and border so the fill and the 1dp outline share the
    // same 9dp corners.
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(AxisColors.surfaceFocused, shape)
            .border(1.dp, AxisColors.blueMuted.copy(alpha = 0.7f), shape)
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        RemoteChannelLogo(
            url = channel.logoUrl,
            contentDescription = "${channel.displayName} logo",
            modifier = Modifier.fillMaxSize()
        ) {
            // The monogram is drawn from the display name at 11sp on a single line, within the
            // 24dp interior left after 4dp padding on each side of the 32dp box.
            Text(
                text = channelMonogram(channel.displayName),
                color = AxisColors.textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisDisplayFontFamily,
                maxLines = 1
            )
        }
    }
}

// Pill strip of favourite actions; the entry at selectedIndex is highlighted.
@Composable
internal fun FavoriteActionStrip(selectedIndex: Int, snapped: Boolean) {
    DeferGuideLineupNotice()
    // Snapped gives two actions and unsnapped gives three, so the same selectedIndex maps to
    // different labels: index 1 is REMOVE when snapped but SNAP when not. Each Triple holds the
    // label, the selected text colour and the translucent selected fill.
    val actions = if (snapped) {
        listOf(
            Triple("UNSNAP", AxisColors.snapGold, AxisColors.snapGold.copy(alpha = 0.16f)),
            Triple("REMOVE", AxisColors.error, AxisColors.error.copy(alpha = 0.18f))
        )
    } else {
        listOf(
            Triple("MOVE", AxisColors.warning, AxisColors.warning.copy(alpha = 0.18f)),
            Triple("SNAP", AxisColors.snapGold, AxisColors.snapGold.copy(alpha = 0.16f)),
            Triple("REMOVE", AxisColors.error, AxisColors.error.copy(alpha = 0.18f))
        )
    }
    Row(
        modifier = Modifier
            .background(
                AxisColors.surface.copy(alpha = 0.84f),
                RoundedCornerShape(99.dp)
            )
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An index outside 0..lastIndex, such as 2 when snapped or -1, leaves every pill
        // unhighlighted.
        actions.forEachIndexed { index, (label, color, fill) ->
            val selected = selectedIndex == index
            Text(
                text = label,
                modifier = Modifier
                    .background(
                        if (selected) fill else AxisColors.surface.copy(alpha = 0.42f),
                        RoundedCornerShape(99.dp)
                    )
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                color = if (selected) color else AxisColors.textMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily
            )
            // Spacers go only between pills, so three actions get two 3dp gaps and none trails the
            // last.
            if (index != actions.lastIndex) {
                Spacer(Modifier.width(3.dp))
            }
        }
    }
}

/*
 * Draws one guide search result as a horizontal row: a channel mark, a text column that takes the
 * remaining width, then optional status labels and a kind label at the right edge. The caller
 * supplies the selected, favorite and playing flags, and the row keeps no state of its own. The
 * result's kind picks both the subtitle text and the text and colour of the trailing label.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// One row of the guide search results: the channel mark, the title and category
// text, and the status labels.
@Composable
internal fun AxisSearchResultRow(
    result: AxisSearchResult,
    selected: Boolean,
    favorite: Boolean,
    playing: Boolean
) {
    // The background and the border share one shape so their rounded corners line up.
    val shape = RoundedCornerShape(8.dp)
    // A selected row gets a blue tint and a 2 dp blue border. Other rows get a faint soft fill and
    // a 1 dp divider border.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(
                if (selected) AxisColors.electricBlue.copy(alpha = 0.18f) else AxisColors.backgroundSoft.copy(alpha = 0.42f),
                shape
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) AxisColors.electricBlue else AxisColors.divider.copy(alpha = 0.7f),
                shape = shape
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SearchChannelMark(result.channel)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column all the width the mark and labels leave free, so long
        // titles are held to one line instead of pushing the labels out.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // The title falls back to the channel's display name when the result has no program.
            // Program titles use the display font and channel names use the body font.
            Text(
                text = result.program?.title ?: result.channel.displayName,
                color = AxisColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = if (result.program != null) axisDisplayFontFamily else axisBodyFontFamily,
                maxLines = 1
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = when (result.kind) {
                    AxisSearchKind.CHANNEL -> result.channel.category
                    // With a null program, the ON_NOW subtitle reads "<channel>  ·  Live" and the
                    // UPCOMING one reads "<channel>  ·  Upcoming". These when blocks have no else
                    // branch, so a new kind needs a branch here and in both blocks below.
                    AxisSearchKind.ON_NOW -> "${result.channel.displayName}  ·  ${result.program?.formatProgramRange() ?: "Live"}"
                    AxisSearchKind.UPCOMING -> "${result.channel.displayName}  ·  ${result.program?.let(::formatSearchProgramTime) ?: "Upcoming"}"
                },
                color = AxisColors.textMuted,
                fontSize = 10.sp,
                fontFamily = axisBodyFontFamily,
                maxLines = 1
            )
        }
        // Each optional label brings its own 8 dp spacer, so the gap exists only while that label
        // is shown.
        if (playing) {
            Text(
                text = "PLAYING",
                color = AxisColors.success,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisDisplayFontFamily
            )
            Spacer(Modifier.width(8.dp))
        }
        if (favorite) {
            Text(
                text = "★",
                color = AxisColors.blueSoft,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisDisplayFontFamily
            )
            Spacer(Modifier.width(8.dp))
        }
        // The kind label always shows. ON_NOW, for example, gives "NOW" in the same success colour
        // as PLAYING.
        Text(
            text = when (result.kind) {
                AxisSearchKind.CHANNEL -> "CHANNEL"
                AxisSearchKind.ON_NOW -> "NOW"
                AxisSearchKind.UPCOMING -> "UPCOMING"
            },
            color = when (result.kind) {
                AxisSearchKind.CHANNEL -> AxisColors.blueSoft
                AxisSearchKind.ON_NOW -> AxisColors.success
                AxisSearchKind.UPCOMING -> AxisColors.textMuted
            },
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
    }
}

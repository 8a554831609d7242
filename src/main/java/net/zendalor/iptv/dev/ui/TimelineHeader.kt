/*
 * Draws the guide's timeline header as one thin row: a muted channel label, then three slot times
 * counted forward from a single timestamp in seconds. Each slot time is passed to formatSlotTime,
 * and the first slot is styled differently from the others.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Timeline header row: a channel label and three half-hour slot times starting at the given timestamp.
@Composable
internal fun TimelineHeader(timestampSeconds: Long) {
    // All four children use weight 0.25f, so the label and the three slots each take an equal
    // quarter of the width left after the horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .background(AxisColors.surface)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label above channel column
        Text(
            text = "CHANNEL",
            modifier = Modifier.weight(0.25f),
            color = AxisColors.textMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = axisBodyFontFamily,
            lineHeight = 14.sp,
        )
        // Slot i is offset by i times 1800 seconds, so a timestamp of 1000 gives 1000, 2800 and
        // 4600. Only slot 0 gets the blue, semibold style.
        repeat(3) { i ->
            Text(
                text = formatSlotTime(timestampSeconds + i * 1800L),
                modifier = Modifier.weight(0.25f),
                color = if (i == 0) AxisColors.electricBlue else AxisColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = axisBodyFontFamily,
                lineHeight = 14.sp,
            )
        }
    }
}

/*
 * Draws a single row for the search screen: one pill-shaped chip per search filter, each labelled
 * with how many results match it, then a key-hint text pushed to the right edge. The chip counts
 * come from the result list passed in, and the chip equal to the current filter is highlighted.
 * The hint text depends only on the active flag.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

// Filter chips with the result count per kind, followed by the key hint line.
@Composable
internal fun AxisSearchFilterStrip(
    filter: AxisSearchFilter,
    list: List<AxisSearchResult>,
    active: Boolean
) {
    // The three per-kind counts are computed once, before the loop, so every chip reads a
    // precomputed number instead of rescanning the list.
    val channelCount = list.count { it.kind == AxisSearchKind.CHANNEL }
    val onNowCount = list.count { it.kind == AxisSearchKind.ON_NOW }
    val upcomingCount = list.count { it.kind == AxisSearchKind.UPCOMING }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Chips appear in the enum's declaration order, so reordering the enum reorders the strip.
        AxisSearchFilter.values().forEachIndexed { index, itemFilter ->
            val selected = itemFilter == filter
            // This when must cover every filter, so adding a filter needs a new branch here. ALL
            // uses the full list size, so with 2 channels, 3 on-now and 1 upcoming it shows 6.
            val count = when (itemFilter) {
                AxisSearchFilter.ALL -> list.size
                AxisSearchFilter.CHANNELS -> channelCount
                AxisSearchFilter.ON_NOW -> onNowCount
                AxisSearchFilter.UPCOMING -> upcomingCount
            }

            Text(
                text = "${itemFilter.label}  $count",
                modifier = Modifier
                    .background(
                        color = if (selected) {
                            // Only the selected chip gets the electric-blue tint, blue text, bold
                            // weight and a 1 dp blue outline; the others use a muted fill and no
                            // outline.
                            AxisColors.electricBlue.copy(alpha = 0.18f)
                        } else {
                            AxisColors.backgroundSoft.copy(alpha = 0.38f)
                        },
                        shape = RoundedCornerShape(99.dp)
                    )
                    .border(
                        width = if (selected) 1.dp else 0.dp,
                        color = if (selected) AxisColors.electricBlue else AxisColors.divider,
                        shape = RoundedCornerShape(99.dp)
                    )
                    .padding(horizontal = 11.dp, vertical = 5.dp),
                color = if (selected) AxisColors.blueSoft else AxisColors.textMuted,
                fontSize = 9.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                maxLines = 1
            )

            // The gap goes only between chips, so the last chip is followed directly by the
            // weighted spacer.
            if (index != AxisSearchFilter.values().lastIndex) {
                Spacer(modifier = Modifier.width(6.dp))
            }
        }

        // This weighted spacer takes the leftover width, pushing the hint text flush to the right.
        Spacer(modifier = Modifier.weight(1f))

        // When active is true, the hint lists filter, preview/watch and add/remove keys; otherwise
        // it only points down to the results and to starting a search.
        Text(
            text = if (active) {
                "◀ ▶ FILTER   ·   OK PREVIEW / WATCH   ·   HOLD OK ADD / REMOVE"
            } else {
                "↓ RESULTS   ·   OK SEARCH"
            },
            color = AxisColors.textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = axisBodyFontFamily,
            maxLines = 1
        )
    }
}

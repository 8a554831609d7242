/*
 * Renders a modal picker for TV services over a dimmed full-screen backdrop, showing at most five
 * rows at a time around the highlighted entry. The caller owns the selection index, the default
 * service id and the set of connected ids, and the overlay only reads them: nothing here handles
 * keys or changes state. The window bounds computed first decide which rows are drawn, whether the
 * "more" hints appear and where row spacers go. Each row combines name, default badge, connection
 * status and a connection-count column derived from the provider fields or the stored limit.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import net.zendalor.iptv.dev.data.TvServiceRecord

// TV service picker overlay: draws a windowed list of up to five services
// with their selection, default and connection state.
@Composable
internal fun TvServicePickerOverlay(
    services: List<TvServiceRecord>,
    selectedIndex: Int,
    defaultServiceId: String?,
    connectedServiceIds: Set<String>,
    modifier: Modifier = Modifier
) {
    // The outer box is a full-size 80% translucent scrim that centres the card; the caller's
    // modifier is applied to the inner card column, not to this box.
    Box(
        modifier = Modifier.fillMaxSize().background(AxisColors.background.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center
    ) {
        // The upper bound is clamped to 0 so an empty list gives the range 0..0; coerceIn throws
        // on an inverted range, which the bare lastIndex of -1 would produce.
        val safeSelected = selectedIndex.coerceIn(0, services.lastIndex.coerceAtLeast(0))
        // This keeps the selection third in the window where possible and never lets the window
        // run past the end. With 10 services and index 7, the start is 5 (clamped from 5 to at
        // most 10-5=5), showing 5..9; with index 1 the start is clamped up from -1 to 0.
        val visibleStart = (safeSelected - 2).coerceIn(0, (services.size - 5).coerceAtLeast(0))
        // For lists shorter than five this stops at the list size, so 3 services give 0..3 and an
        // empty list gives 0..0 and no rows.
        val visibleEndExclusive = (visibleStart + 5).coerceAtMost(services.size)

        Column(
            modifier = modifier.width(580.dp).background(AxisColors.surfaceRaised, RoundedCornerShape(18.dp))
                .border(1.dp, AxisColors.blueMuted, RoundedCornerShape(18.dp))
                .padding(horizontal = 28.dp, vertical = 24.dp)
        ) {
            Text("SELECT TV SERVICE", color = AxisColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = axisDisplayFontFamily)
            Spacer(Modifier.height(7.dp))
            Text(
                "Choose the service you want to manage. Selecting one here does not change your default TV service.",
                color = AxisColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily, lineHeight = 17.sp
            )

            // The up hint shows only when rows above the window are hidden; otherwise a taller
            // spacer takes its place.
            if (visibleStart > 0) {
                Spacer(Modifier.height(10.dp))
                Text("↑  MORE TV SERVICES", color = AxisColors.blueSoft, fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
            } else {
                Spacer(Modifier.height(14.dp))
            }

            // The offset is converted back to an absolute index so it can be compared with the
            // clamped selection.
            services.subList(visibleStart, visibleEndExclusive).forEachIndexed { offset, service ->
                val itemIndex = visibleStart + offset
                val selected = itemIndex == safeSelected
                val isDefault = service.serviceId == defaultServiceId
                val isConnected = connectedServiceIds.contains(service.serviceId)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(
                            if (selected) AxisColors.electricBlue.copy(alpha = 0.20f) else AxisColors.surface.copy(alpha = 0.62f),
                            RoundedCornerShape(11.dp)
                        )
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) AxisColors.electricBlue else AxisColors.divider,
                            shape = RoundedCornerShape(11.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 gives the name column all width left over, pinning the connection
                    // column to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                service.displayName,
                                color = AxisColors.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                                fontFamily = axisBodyFontFamily,
                                maxLines = 1
                            )
                            if (isDefault) {
                                Spacer(Modifier.width(9.dp))
                                Text(
                                    "DEFAULT",
                                    modifier = Modifier
                                        .background(AxisColors.success.copy(alpha = 0.16f), RoundedCornerShape(8.dp))
                                        .border(1.dp, AxisColors.success.copy(alpha = 0.58f), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 7.dp, vertical = 2.dp),
                                    color = AxisColors.success,
                                    fontSize = 7.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = axisBodyFontFamily
                                )
                            }
                        }
                        Spacer(Modifier.height(3.dp))
                        Text(
                            if (isConnected) "CONNECTED" else "SIGNED OUT",
                            color = if (isConnected) AxisColors.success else AxisColors.textMuted,
                            fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        val active = service.providerActiveConnections
                        // Without a provider maximum, the service's own connection limit is used
                        // as the maximum.
                        val maximum = service.providerMaxConnections ?: service.connectionLimit
                        // The "ACTIVE / MAX" header is used when either provider figure is
                        // present; otherwise the column only shows the configured limit.
                        Text(
                            if (service.providerMaxConnections != null || service.providerActiveConnections != null) "ACTIVE / MAX" else "CONNECTIONS",
                            color = AxisColors.textMuted, fontSize = 7.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily
                        )
                        Spacer(Modifier.height(3.dp))
                        // Missing parts show as dashes, so active 2 with no provider maximum and a
                        // limit of 4 reads "2 / 4". With neither provider figure, a limit of 4
                        // reads "4" and no limit reads "NOT SET".
                        Text(
                            if (service.providerMaxConnections != null || service.providerActiveConnections != null) "${active ?: "—"} / ${maximum ?: "—"}"
                            else maximum?.toString() ?: "NOT SET",
                            color = AxisColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = axisDisplayFontFamily
                        )
                    }
                }
                // A gap goes between visible rows only, not after the last one shown, so the down
                // hint or footer spacing stays consistent.
                if (itemIndex != visibleEndExclusive - 1) Spacer(Modifier.height(7.dp))
            }

            // The down hint appears only when rows past the window end are hidden, for example
            // window 0..5 of 8 services.
            if (visibleEndExclusive < services.size) {
                Spacer(Modifier.height(10.dp))
                Text("↓  MORE TV SERVICES", color = AxisColors.blueSoft, fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
            }
            Spacer(Modifier.height(14.dp))
            // This footer only describes the keys; reacting to them happens outside this function.
            Text(
                "UP / DOWN  Choose service   •   OK  Select   •   BACK  Cancel",
                color = AxisColors.textMuted, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = axisBodyFontFamily
            )
        }
    }
}

/*
 * Draws the status line for one service entry in the quick menu. Badges mark whether that service
 * is the one playing or the one being browsed, and a browse hint shows when it is neither.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class ServiceStatusRow(
    private val entry: QuickMenuDestination,
    private val playingServiceId: String,
    private val browsedServiceId: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The entry must be a Service; any other destination makes this cast throw.
            val service = entry as QuickMenuDestination.Service
            if (service.serviceId == playingServiceId) {
                QuickMenuBadge("PLAYING", AxisColors.success)
            }
            // This is not an else branch, so when the same service is both playing and browsed,
            // both badges appear side by side.
            if (service.serviceId == browsedServiceId) {
                QuickMenuBadge("BROWSING", AxisColors.blueSoft)
            }
            if (service.serviceId != playingServiceId && service.serviceId != browsedServiceId) {
                Text(
                    "Browse this service",
                    color = AxisColors.textMuted,
                    fontSize = 11.sp,
                    fontFamily = axisBodyFontFamily
                )
            }
        }
    }
}

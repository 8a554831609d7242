/*
 * Picks a one-line subtitle for an action entry in the quick menu and draws it, muted when
 * disabled and cut with an ellipsis if too long. Most actions have fixed text, while multi-view
 * and lineup review build theirs from the passed limit, favorite count and lineup notice.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class ServiceSubtitle(
    private val entry: QuickMenuDestination,
    private val multiViewConnectionLimit: Int,
    private val favoriteCount: Int,
    private val lineupEntry: LineupNoticeEntry?,
    private val enabled: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only action entries get a subtitle here
        val action = entry as QuickMenuDestination.Action
        val text = when (action) {
            // Checks run in order, so a connection limit below 2 wins over a low favorite count.
            // The maximum shown is clamped to 2..4, so a limit of 6 reads "up to 4".
            QuickMenuDestination.Action.MULTI_VIEW -> when {
                multiViewConnectionLimit < 2 -> "TV service allows 1 connection"
                favoriteCount < 2 -> "Add at least 2 channels to My Channels"
                else -> "Watch up to ${multiViewConnectionLimit.coerceIn(2, 4)} live channels"
            }

            QuickMenuDestination.Action.SETTINGS -> "Services and app preferences"
            QuickMenuDestination.Action.REMINDERS -> "Review upcoming and current shows"
            QuickMenuDestination.Action.GUIDE -> "Browse channels and categories"
            QuickMenuDestination.Action.UPDATE -> "View the available update"
            // With no lineup entry or no target, the subtitle is an empty string.
            QuickMenuDestination.Action.LINEUP_REVIEW -> lineupEntry?.target?.label.orEmpty()
        }
        androidx.tv.material3.Text(
            text,
            color = if (enabled) AxisColors.textSecondary else AxisColors.textMuted,
            fontSize = 12.sp,
            fontFamily = axisBodyFontFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

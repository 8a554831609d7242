/*
 * Draws a centered row of fixed-width shortcut tiles, one per entry in quickShortcuts, each
 * showing a tinted icon above a one-line label. It holds no state of its own: each tile's selected
 * and enabled state is worked out on every recomposition from the current destination and the
 * multiViewEnabled flag. Selection changes the background, border, tint and accessibility flag
 * together, while enabled changes only the tint.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import net.zendalor.iptv.dev.R

@Composable
internal fun QuickShortcutRow(
    destination: QuickMenuDestination?,
    multiViewEnabled: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top
    ) {
        quickShortcuts.forEach { action ->
            val (label, iconRes) = when (action) {
                QuickMenuDestination.Action.GUIDE -> "Guide" to R.drawable.ic_quick_guide
                QuickMenuDestination.Action.MULTI_VIEW -> "Multi View" to R.drawable.ic_quick_multi
                QuickMenuDestination.Action.SETTINGS -> "Settings" to R.drawable.ic_quick_settings
                else -> throw IllegalStateException("Unsupported shortcut")
            }
            val selected = destination == action
            // Only Multi View can be disabled; every other action counts as enabled whatever
            // multiViewEnabled is.
            val enabled = action != QuickMenuDestination.Action.MULTI_VIEW || multiViewEnabled
            // Disabled is checked before selected, so when the destination is MULTI_VIEW and
            // multiViewEnabled is false, the tile keeps the selected background and border but
            // gets the muted tint.
            val contentColor = when {
                !enabled -> AxisColors.textMuted
                selected -> AxisColors.blueSoft
                else -> AxisColors.textPrimary
            }
            val shape = RoundedCornerShape(8.dp)
            // The semantics flag reports the same selection that the surfaceFocused background and
            // the 2 dp blueSoft border show, compared with the 1 dp divider border on unselected
            // tiles.
            Column(
                modifier = Modifier
                    .width(62.dp)
                    .semantics { this.selected = selected }
                    .background(
                        color = if (selected) AxisColors.surfaceFocused else AxisColors.backgroundSoft.copy(alpha = 0.62f),
                        shape = shape
                    )
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) AxisColors.blueSoft else AxisColors.divider,
                        shape = shape
                    )
                    .padding(vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // There is no content description because the label Text below already names the
                // shortcut.
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    colorFilter = ColorFilter.tint(contentColor)
                )
                Text(
                    text = label,
                    color = contentColor,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}

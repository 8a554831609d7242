/*
 * Builds private card composables for an Android TV settings screen, all styled from the shared
 * AxisColors palette and axisBodyFontFamily. QuietCard shows a fixed title and body,
 * ManageCategoriesLauncherCard summarises a service's category counts beside its sort mode, and
 * SettingsSwitchCard draws a toggle row whose colours and ON/OFF pill follow its checked value.
 * None of them holds state: each draws only from its parameters, and the switch reports a change
 * through its callback, so the caller must pass the new value back in for the card to update.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.data.CategorySortMode

/**
 * Informational panel with no click handling and no border. The soft background at 0.66 alpha
 * keeps it visually quieter than the bordered cards below.
 */
@Composable
internal fun QuietCard(
    title: String,
    body: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                AxisColors.backgroundSoft.copy(alpha = 0.66f),
                RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(
            text = title,
            color = AxisColors.blueSoft,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = body,
            color = AxisColors.textSecondary,
            fontSize = 12.sp,
            fontFamily = axisBodyFontFamily,
            lineHeight = 17.sp
        )
    }
}

/**
 * Read-only summary. Every count is shown exactly as passed in, each on its own, so the totals are
 * whatever the caller computed.
 */
@Composable
internal fun ManageCategoriesLauncherCard(
    serviceName: String,
    providerCategoryCount: Int,
    visibleCategoryCount: Int,
    hiddenCategoryCount: Int,
    sortMode: CategorySortMode
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                AxisColors.electricBlue.copy(alpha = 0.10f),
                RoundedCornerShape(12.dp)
            )
            .border(
                1.dp,
                AxisColors.electricBlue.copy(alpha = 0.58f),
                RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 17.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1f lets the left column take all spare width. This keeps the right column
        // at its natural size, flush against the right edge.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = "MANAGE CATEGORIES",
                color = AxisColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily
            )
            Spacer(modifier = Modifier.height(4.dp))
            // With serviceName "Main", 12 visible and 3 hidden, this renders "Main  •  12 visible
            // •  3 hidden", with two spaces on each side of every bullet.
            Text(
                text = "$serviceName  •  $visibleCategoryCount visible  •  $hiddenCategoryCount hidden",
                color = AxisColors.textSecondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily
            )
        }

        Column(
            horizontalAlignment = Alignment.End
        ) {
            // The label text comes from categorySortLabel for the current sort mode.
            Text(
                text = categorySortLabel(sortMode),
                color = AxisColors.blueSoft,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = "$providerCategoryCount PROVIDER CATEGORIES",
                color = AxisColors.textMuted,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily
            )
        }
    }
}

/**
 * Controlled toggle: checked alone decides both the look and the value reported next. A tap calls
 * onCheckedChange(!checked), so a card showing ON reports false. The card keeps showing the old
 * state until the caller stores that value and recomposes with it.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun SettingsSwitchCard(
    title: String,
    description: String,
    checked: Boolean,
    compact: Boolean = false,
    onCheckedChange: (Boolean) -> Unit
) {
    // The clip and the border share one shape, so the clipped background corners match the
    // outline.
    val shape = RoundedCornerShape(8.dp)

    // Modifier order matters here. Clip comes before background, so the fill takes the rounded
    // corners. The click modifier comes before padding, so the whole card, padding included,
    // responds to clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (checked) AxisColors.backgroundSoft.copy(alpha = 0.84f)
                else AxisColors.backgroundSoft.copy(alpha = 0.68f)
            )
            .border(
                1.dp,
                if (checked) AxisColors.electricBlue.copy(alpha = 0.30f)
                else AxisColors.borderSoft.copy(alpha = 0.72f),
                shape
            )
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = title,
                color = AxisColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily
            )
            Text(
                text = description,
                color = AxisColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                lineHeight = 16.sp
            )
        }

        // A 999.dp radius is larger than half of any height used here. RoundedCornerShape clamps
        // it, which gives the pill fully round ends.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(
                    if (checked) AxisColors.beamCyan.copy(alpha = 0.16f)
                    else AxisColors.backgroundElevated.copy(alpha = 0.76f)
                )
                .border(
                    1.dp,
                    if (checked) AxisColors.beamCyan.copy(alpha = 0.58f)
                    else AxisColors.borderSoft.copy(alpha = 0.70f),
                    RoundedCornerShape(999.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same clamped radius on a 9.dp square makes a circular dot. It is solid cyan when
            // checked and faded muted text colour when not.
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (checked) AxisColors.beamCyan else AxisColors.textMuted.copy(alpha = 0.42f))
            )
            // When checked, the label uses textPrimary to set it against the cyan-tinted pill.
            // Otherwise it falls back to the muted text colour.
            Text(
                text = if (checked) "ON" else "OFF",
                color = if (checked) AxisColors.textPrimary else AxisColors.textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily
            )
        }
    }
}

/*
 * Private, stateless Compose pieces for the TV playback screen: a choice button for a live
 * confirmation prompt, an empty-state panel for the channel browser, and a wrapper that shows a
 * channel's info panel with details turned on. All visual state, such as the selected, destructive
 * and category values, comes from the caller. Colors and fonts come from the shared AxisColors
 * palette and the axis font families.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

/**
 * Colors come from two flags. When selected, the background and border use the accent and the text
 * uses the background color. When unselected, the fill is surface with a divider border, and the
 * text takes the error color only if the button is destructive. So a destructive, unselected
 * button is a surface chip with error-colored text.
 */
@Composable
internal fun LiveConfirmChoiceButton(
    text: String,
    selected: Boolean,
    destructive: Boolean
) {
    val accent = if (destructive) AxisColors.error else AxisColors.blueSoft
    // One shape instance is shared so the background and border corners match.
    val shape = RoundedCornerShape(7.dp)
    Box(
        modifier = Modifier
            .widthIn(min = 78.dp)
            .background(if (selected) accent else AxisColors.surface, shape)
            .border(1.dp, if (selected) accent else AxisColors.divider, shape)
            .padding(horizontal = 13.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) AxisColors.background else if (destructive) AxisColors.error else AxisColors.textSecondary,
            fontFamily = axisBodyFontFamily,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.sp
        )
    }
}

/**
 * The default "My Channels" selects the personal-lineup wording. Any other category is shown
 * upper-cased as the tag, so "Sports" becomes "SPORTS", with generic text below it. The check is
 * an exact, case-sensitive match, so "my channels" takes the category branch.
 */
@Composable
internal fun ChannelBrowserEmptyState(browseCategory: String = "My Channels") {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .height(104.dp)
            .tvPanel(RoundedCornerShape(15.dp))
            .padding(horizontal = 22.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take the row's remaining width inside the fixed 104dp
        // height.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val tag = if (browseCategory == "My Channels") "YOUR CHANNELS"
            else browseCategory.uppercase()
            Text(
                text = tag,
                color = AxisColors.electricBlue,
                fontFamily = axisBodyFontFamily,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp))
            val title = if (browseCategory == "My Channels") "My Channels is empty."
            else "No channels in this category."
            Text(
                text = title,
                color = AxisColors.textPrimary,
                fontFamily = axisDisplayFontFamily,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            val sub = if (browseCategory == "My Channels")
                "Browse the full Guide or Search, then hold OK on a channel to add it to your personal lineup."
            else "Choose another category in the Guide."
            // maxLines = 2 caps the hint so it stays within the panel's fixed height.
            Text(
                text = sub,
                color = AxisColors.textSecondary,
                fontFamily = axisBodyFontFamily,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2
            )
        }
    }
}

/**
 * Passes every argument unchanged to ChannelInfoPanel and always sets browsing to true. A null
 * personalChannelNumber or snappedSlot is passed through as null.
 */
@Composable
internal fun ChannelBrowserOverlay(
    channel: AxisChannel,
    epgSnapshot: ChannelEpgSnapshot,
    allowLogoNetwork: Boolean,
    isFavorite: Boolean,
    personalChannelNumber: Int?,
    snappedSlot: Int?
) {
    ChannelInfoPanel(
        channel = channel,
        snapshot = epgSnapshot,
        allowLogoNetwork = allowLogoNetwork,
        browsing = true,
        isFavorite = isFavorite,
        personalChannelNumber = personalChannelNumber,
        snappedSlot = snappedSlot
    )
}

/*
 * Draws a confirmation dialog for hiding a batch of guide categories, built only from the values
 * passed in. HideSelectedCategoriesConfirmation lays a translucent scrim over the whole screen and
 * puts a card on it holding a title, an explanation and two buttons. It keeps no state and handles
 * no input: the caller owns selectedIndex and redraws with a new value to move the highlight, with
 * 0 marking CANCEL and 1 the hide button. BatchHideConfirmationButton draws the hide button in
 * warning colours.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The modifier argument styles the card, not the scrim, so callers can place or size the dialog
 * while the scrim always fills the screen.
 */
@Composable
internal fun HideSelectedCategoriesConfirmation(
    serviceName: String,
    selectedCount: Int,
    selectedIndex: Int,
    modifier: Modifier = Modifier
) {
    // Dimmed full-screen scrim behind the dialog card
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.72f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The card takes 56% of the available width. With TopStart alignment it sits at the
        // top-left unless the passed modifier moves it.
        Column(
            modifier = modifier
                .fillMaxWidth(0.56f)
                .background(AxisColors.glassStrong, RoundedCornerShape(18.dp))
                .border(1.dp, AxisColors.warning.copy(alpha = 0.72f), RoundedCornerShape(18.dp))
                .padding(horizontal = 26.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The wording follows selectedCount: 1 gives "HIDE 1 CATEGORY?" and 3 gives "HIDE 3
            // CATEGORIES?". A count of 0 also takes the plural form.
            Text(
                text = if (selectedCount == 1) "HIDE 1 CATEGORY?" else "HIDE $selectedCount CATEGORIES?",
                color = AxisColors.warning,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "These categories will disappear from $serviceName's Guide drawer. " +
                    "Their channels will remain available through Search.",
                color = AxisColors.textSecondary,
                fontSize = 11.sp,
                fontFamily = axisBodyFontFamily,
                lineHeight = 16.sp
            )
            Spacer(modifier = Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons get weight 1f, so they split the row width left after the 10dp gap
                // equally. Any selectedIndex other than 0 or 1 highlights neither button.
                CategoryConfirmationButton(
                    "CANCEL",
                    selectedIndex == 0,
                    false,
                    Modifier.weight(1f)
                )
                BatchHideConfirmationButton(
                    text = if (selectedCount == 1) "HIDE 1" else "HIDE $selectedCount",
                    selected = selectedIndex == 1,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun BatchHideConfirmationButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    // One shape object serves both the background and the border so their rounded corners line up.
    val shape = RoundedCornerShape(10.dp)
    // Selection raises the fill alpha from 0.14 to 0.28 and thickens the border from 1dp to 2dp.
    // The border colour stays the same either way.
    Box(
        modifier = modifier
            .background(
                AxisColors.warning.copy(alpha = if (selected) 0.28f else 0.14f),
                shape
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = AxisColors.warning,
                shape = shape
            )
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = AxisColors.textPrimary,
            fontSize = 10.sp,
            fontFamily = axisBodyFontFamily,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Renders a stateless confirmation dialog for restoring a service's category settings. Callers
 * pass the service name to show and which button is highlighted. Nothing here handles clicks or
 * keys, so the caller must move the selection and run the restore. Colours and fonts come from the
 * shared AxisColors and axis font families.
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

// Restore-category-defaults confirmation panel: a full-screen scrim holding a
// warning card with a title, a message and two buttons.
@Composable
internal fun RestoreCategoryDefaultsConfirmation(
    serviceName: String,
    selectedIndex: Int,
    modifier: Modifier = Modifier
) {
    // The scrim builds its own Modifier so it always fills the screen. The caller's modifier goes
    // to the card instead, which lets the caller place the card. With TopStart, the card sits in
    // the top-left corner unless that modifier moves it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.72f)),
        contentAlignment = Alignment.TopStart
    ) {
        // The card takes 56% of the scrim's width, so a 1920-pixel-wide screen gives about 1075
        // pixels. Padding comes after background and border, so it insets only the text and
        // buttons inside the rounded outline.
        Column(
            modifier = modifier
                .fillMaxWidth(0.56f)
                .background(AxisColors.glassStrong, RoundedCornerShape(18.dp))
                .border(1.dp, AxisColors.warning.copy(alpha = 0.72f), RoundedCornerShape(18.dp))
                .padding(horizontal = 26.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "RESTORE CATEGORY DEFAULTS?",
                color = AxisColors.warning,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "$serviceName will return to provider order, every provider " +
                    "category will be shown, and custom category order will be cleared.",
                color = AxisColors.textSecondary,
                fontSize = 11.sp,
                fontFamily = axisBodyFontFamily,
                lineHeight = 16.sp
            )
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // An index of 0 highlights CANCEL and 1 highlights RESTORE; any other value
                // highlights neither. The equal weights split the row width evenly after the 10dp
                // gap.
                CategoryConfirmationButton(
                    text = "CANCEL",
                    selected = selectedIndex == 0,
                    warning = false,
                    modifier = Modifier.weight(1f)
                )
                // RESTORE is the only emphasized button.
                CategoryConfirmationButton(
                    text = "RESTORE",
                    selected = selectedIndex == 1,
                    warning = true,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/*
 * Draws a stateless overlay card for the allowed number of simultaneous streams. A dimmed
 * full-screen backdrop centres a fixed-width card, and the current value is its only input. No key
 * handling or state lives here: the arrows and the key legend are plain text, so the caller must
 * handle left, right, OK and back and recompose with a new value.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// The connection limit editor: a full-screen panel with a title,
// a hint, the allowed stream count flanked by arrows, and a key legend.
@Composable
private fun ConnectionLimitEditor(
    value: Int,
    modifier: Modifier = Modifier
) {
    // The outer Box does not use the caller's modifier. It always fills the screen and lays an 82%
    // opaque background over whatever is behind it, so the card reads as a modal overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center
    ) {
        // The caller's modifier is applied here, to the card itself, and the fixed 540 dp width,
        // border and padding are appended after it.
        Column(
            modifier = modifier
                .width(540.dp)
                .background(AxisColors.surfaceRaised, RoundedCornerShape(18.dp))
                .border(1.dp, AxisColors.blueMuted, RoundedCornerShape(18.dp))
                .padding(horizontal = 30.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "CONNECTION ALLOWANCE",
                color = AxisColors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily
            )

            Spacer(Modifier.height(8.dp))
            Text(
                text = "How many simultaneous streams does this TV service allow? Covia will use this later to keep Multiview within your account limit.",
                color = AxisColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )

            Spacer(Modifier.height(22.dp))
            // The 28 dp spacing separates each arrow from the value. The value's fixed 220 dp
            // width keeps the arrows in place when the text length changes, for example from "9"
            // to "12" or to the unset label.
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("‹", color = AxisColors.blueSoft, fontSize = 31.sp, fontWeight = FontWeight.SemiBold, fontFamily = axisDisplayFontFamily)
                // Zero means unset: a value of 0 shows the label at 19 sp, while 3 shows "3" at 34
                // sp. Negative values are not special-cased and print as numbers.
                Text(
                    text = if (value == 0) "NOT CONFIGURED" else value.toString(),
                    modifier = Modifier.width(220.dp),
                    color = AxisColors.textPrimary,
                    fontSize = if (value == 0) 19.sp else 34.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisDisplayFontFamily,
                    textAlign = TextAlign.Center
                )
                Text("›", color = AxisColors.blueSoft, fontSize = 31.sp, fontWeight = FontWeight.SemiBold, fontFamily = axisDisplayFontFamily)
            }

            Spacer(Modifier.height(22.dp))
            // This legend is text only; the keys it names are not bound anywhere in this function.
            Text(
                text = "LEFT / RIGHT  Change   •   OK  Save   •   BACK  Cancel",
                color = AxisColors.textMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily
            )
        }
    }
}

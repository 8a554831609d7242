/*
 * Draws a full-screen dimmed overlay with a centred card where the user edits a TV service's name.
 * The function keeps no state of its own. The caller owns the text: it receives every edit through
 * onNameChange and must pass the new value back as currentName, or the field will not change. The
 * caller also owns the FocusRequester, which is attached to the text field here, so focus can only
 * be requested once this composable is in composition. The keyboard's Done action calls onSave.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Overlay card for renaming a TV service: a title, a hint, a name field
// and a key-hint line.
@Composable
private fun RenameTvServiceEditor(
    currentName: String,
    onNameChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onSave: () -> Unit
) {
    // The backdrop fills the whole screen at 0.82 alpha, so the content underneath stays faintly
    // visible but sits clearly behind the card, which the centre alignment places in the middle.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center
    ) {
        // The fixed 540dp width keeps the card the same size on any screen. Background and border
        // share the same 18dp shape so the outline follows the rounded corners. Padding comes last
        // in the chain, so it insets the text inside the border rather than outside it.
        Column(
            modifier = Modifier
                .width(540.dp)
                .background(AxisColors.surfaceRaised, RoundedCornerShape(18.dp))
                .border(1.dp, AxisColors.blueMuted, RoundedCornerShape(18.dp))
                .padding(horizontal = 30.dp, vertical = 26.dp)
        ) {
            Text(
                text = "RENAME TV SERVICE",
                color = AxisColors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Use any private label that helps you recognize this service. Covia never needs the provider's real name.",
                color = AxisColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily,
                lineHeight = 17.sp
            )

            Spacer(modifier = Modifier.height(18.dp))
            // One shape value is used for both the background and the border of the field frame,
            // so their corners always match.
            val fieldShape = RoundedCornerShape(11.dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AxisColors.surfaceFocused, fieldShape)
                    .border(2.dp, AxisColors.electricBlue, fieldShape)
                    .padding(horizontal = 16.dp, vertical = 13.dp)
            ) {
                // The field is controlled: it shows exactly currentName, so a caller that ignores
                // onNameChange leaves the text frozen. singleLine stops Enter from inserting line
                // breaks, and ImeAction.Done together with onDone sends confirmation to onSave.
                BasicTextField(
                    value = currentName,
                    onValueChange = onNameChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    textStyle = TextStyle(
                        color = AxisColors.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = axisBodyFontFamily
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSave() }),
                    singleLine = true,
                    cursorBrush = SolidColor(AxisColors.electricBlue)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // This is plain static text. Of the keys it names, only Done is connected in this
            // function, through keyboardActions on the field above.
            Text(
                text = "DONE  Save   •   BACK  Cancel",
                color = AxisColors.textMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily
            )
        }
    }
}

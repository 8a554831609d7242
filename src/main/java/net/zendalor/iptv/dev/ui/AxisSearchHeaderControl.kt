/*
 * Draws a two-part search header: a rounded text field and a voice button side by side. Every flag
 * and value comes from the caller, and the composable holds no state of its own. The selection,
 * editing and listening flags only change colors, border widths and labels, and decide whether the
 * field takes input. Edits flow back through onQueryChange, and the keyboard's search key calls
 * onKeyboardSearch. The caller's FocusRequester is attached to the field so the caller can move
 * focus into it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Search header row: a query field with a placeholder hint, followed by a voice toggle box.
@Composable
internal fun AxisSearchHeaderControl(
    query: String,
    searchOpen: Boolean,
    textEditing: Boolean,
    fieldSelected: Boolean,
    voiceSelected: Boolean,
    listening: Boolean,
    focusRequester: FocusRequester,
    onQueryChange: (String) -> Unit,
    onKeyboardSearch: () -> Unit,
    modifier: Modifier = Modifier
) {
    DeferGuideLineupNotice()

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One shape is reused for both boxes' background and border, so the fill, the outline and
        // the rounded corners line up on each control.
        val shape = RoundedCornerShape(10.dp)
        // Weight 1 gives the field all the width left after the spacer and the voice box, which
        // sizes to its own label. Being selected or being edited both switch it to the blue tint
        // and a 2 dp blue border.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .background(
                    if (fieldSelected || textEditing) {
                        AxisColors.electricBlue.copy(alpha = 0.13f)
                    } else {
                        AxisColors.backgroundSoft.copy(alpha = 0.58f)
                    },
                    shape
                )
                .border(
                    width = if (fieldSelected || textEditing) 2.dp else 1.dp,
                    color = if (fieldSelected || textEditing) {
                        AxisColors.electricBlue
                    } else {
                        AxisColors.divider
                    },
                    shape = shape
                )
                .padding(horizontal = 11.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The field is disabled unless searchOpen and read-only unless textEditing. It can
            // therefore look selected while still refusing typed text.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                enabled = searchOpen,
                readOnly = !textEditing,
                textStyle = TextStyle(
                    color = AxisColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = axisBodyFontFamily
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(onSearch = { onKeyboardSearch() }),
                singleLine = true
            )
            // The hint is stacked in the same box at the start edge and appears only for a blank
            // query. A query made only of spaces still shows the hint over those spaces.
            if (query.isBlank()) {
                // The hint brightens to textSecondary when the field is selected, whether or not
                // it is being edited.
                Text(
                    text = "⌕  Search channels & programs",
                    color = if (fieldSelected) AxisColors.textSecondary else AxisColors.textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = axisBodyFontFamily,
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
        Spacer(Modifier.width(7.dp))
        // The voice box has no weight, so its width follows its label. Listening keeps it
        // highlighted even when voiceSelected is false.
        Box(
            modifier = Modifier
                .height(34.dp)
                .background(
                    if (voiceSelected || listening) {
                        AxisColors.electricBlue.copy(alpha = 0.18f)
                    } else {
                        AxisColors.backgroundSoft.copy(alpha = 0.58f)
                    },
                    shape
                )
                .border(
                    width = if (voiceSelected || listening) 2.dp else 1.dp,
                    color = if (voiceSelected || listening) {
                        AxisColors.electricBlue
                    } else {
                        AxisColors.divider
                    },
                    shape = shape
                )
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label switches to the listening text while listening. It is drawn in blueSoft
            // whenever the box is highlighted and muted otherwise.
            Text(
                text = if (listening) "LISTENING…" else "🎙  VOICE",
                color = if (voiceSelected || listening) AxisColors.blueSoft else AxisColors.textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}

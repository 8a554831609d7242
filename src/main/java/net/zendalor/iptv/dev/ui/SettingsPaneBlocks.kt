/*
 * Compose for TV building blocks for a settings pane: a full-width action button, a heading, a
 * body paragraph and a label/value status row. They hold no state and take only strings, flags and
 * a click callback. All colours and fonts come from AxisColors and the shared font families, so
 * changing those values restyles every piece at once.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

@Composable
fun SettingsPaneButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The button fills its parent's width at a fixed 44 dp height. With focusedScale at 1f it does
    // not grow on focus, so focus shows only through the swap to the blueSoft container and
    // background-coloured text.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(10.dp)),
        colors = ButtonDefaults.colors(
            containerColor = AxisColors.surfaceRaised,
            contentColor = AxisColors.textPrimary,
            focusedContainerColor = AxisColors.blueSoft,
            focusedContentColor = AxisColors.background
        ),
        scale = ButtonDefaults.scale(focusedScale = 1f)
    ) {
        // The text also fills the button width, so it starts at the leading edge instead of
        // sitting centred in the content.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = axisBodyFontFamily
        )
    }
}

@Composable
fun DetailTitle(text: String) {
    Text(
        text = text,
        color = AxisColors.textPrimary,
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = axisDisplayFontFamily
    )
}

@Composable
fun DetailBody(text: String) {
    // The 8 dp spacer comes before the text, so placing DetailBody under DetailTitle in a column
    // gives the gap with no extra layout.
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = text,
        color = AxisColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = axisBodyFontFamily,
        lineHeight = 18.sp
    )
}

@Composable
fun StatusRow(label: String, value: String, success: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AxisColors.backgroundSoft.copy(alpha = 0.72f), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight of 1f is measured after the unweighted value text, so the value keeps its full
        // width at the row's end and the label takes whatever space remains.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = AxisColors.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
        Text(
            text = value,
            color = if (success) AxisColors.success else AxisColors.textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily
        )
    }
}

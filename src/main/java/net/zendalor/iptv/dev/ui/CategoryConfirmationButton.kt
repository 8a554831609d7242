/*
 * Provides private building blocks for a TV settings screen: a button tile whose colors show
 * selection and warning state, a label for each category sort mode, and a card listing label/value
 * diagnostic rows. All styling comes from AxisColors and axisBodyFontFamily. The composables keep
 * no state, so callers decide what is selected and size each piece through the modifier.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.data.CategorySortMode

@Composable
internal fun CategoryConfirmationButton(
    text: String,
    selected: Boolean,
    warning: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(10.dp)
    // Warning wins over selection: a selected warning button uses dangerFocused and an unselected
    // one uses danger. Only non-warning buttons get the 20% electric-blue selection tint.
    val background = when {
        warning && selected -> AxisColors.dangerFocused
        warning -> AxisColors.danger
        selected -> AxisColors.electricBlue.copy(alpha = 0.20f)
        else -> AxisColors.surface.copy(alpha = 0.72f)
    }
    // The border follows the same precedence as the background. With the 2.dp width used when
    // selected, selection stays visible even on warning buttons.
    val border = when {
        warning && selected -> AxisColors.error
        warning -> AxisColors.dangerBorder
        selected -> AxisColors.electricBlue
        else -> AxisColors.divider
    }
    // Only vertical padding is applied, so the button's width comes from the caller's modifier,
    // and the text is centered within it.
    Box(
        modifier = modifier
            .background(background, shape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = border,
                shape = shape,
            )
            .padding(horizontal = 0.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = AxisColors.textPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily,
        )
    }
}

/**
 * The when is an exhaustive expression over the enum, so a new CategorySortMode value fails to
 * compile until it gets a label here.
 */
internal fun categorySortLabel(sortMode: CategorySortMode): String =
    when (sortMode) {
        CategorySortMode.PROVIDER -> "PROVIDER ORDER"
        CategorySortMode.ALPHABETICAL -> "A–Z ORDER"
        CategorySortMode.CUSTOM -> "CUSTOM ORDER"
    }

@Composable
internal fun DiagnosticsCard(
    title: String,
    rows: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(
                color = AxisColors.backgroundSoft.copy(alpha = 0.72f),
                shape = RoundedCornerShape(10.dp),
            )
            .border(
                width = 1.dp,
                color = AxisColors.divider,
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = AxisColors.blueSoft,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = axisBodyFontFamily,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each pair is destructured into label and value. An empty list renders only the title and
        // its spacer.
        rows.forEachIndexed { index, (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label the leftover width, which pushes the value to the
                // row's right edge.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = AxisColors.textMuted,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisBodyFontFamily,
                )
                Text(
                    text = value,
                    color = AxisColors.textPrimary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily,
                    textAlign = TextAlign.End,
                )
            }
            // Gaps go only between rows: three rows get two 7.dp gaps and no trailing gap before
            // the bottom padding.
            if (index != rows.lastIndex) {
                Spacer(modifier = Modifier.height(7.dp))
            }
        }
    }
}

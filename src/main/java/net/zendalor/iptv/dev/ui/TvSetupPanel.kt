/*
 * Builds the framed setup screens for the TV interface. TvSetupPanel paints a full-screen gradient
 * and centres a rounded, bordered card that scrolls vertically and shows an emblem and a title. It
 * then runs the caller's content inside the card's column, where that content is usually
 * TvSetupNote text and TvSetupAction buttons. The three functions share no state and only pull
 * colours and font families from AxisColors and the axis font values.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.R

/**
 * The content lambda has a ColumnScope receiver, so whatever it emits becomes children of the
 * card's column. They pick up the column's horizontal centring and its 8.dp spacing.
 */
@Composable
fun TvSetupPanel(
    title: String,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 438.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is passed to both background and border, so the fill and the 1.dp outline
    // have matching corners.
    val shape = RoundedCornerShape(20.dp)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(AxisColors.backgroundSoft, AxisColors.background),
                ),
            )
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the card fills the available width but never goes
        // past maxWidth. For example, a 960.dp-wide screen minus 40.dp of outer padding gives a
        // 438.dp card with the default. Background and border come before verticalScroll, so they
        // stay fixed while only the padded content scrolls.
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(listOf(AxisColors.surfaceRaised, AxisColors.surface)),
                    shape,
                )
                .border(1.dp, AxisColors.divider, shape)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.covia_emblem),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            Text(
                text = title,
                color = AxisColors.textPrimary,
                fontSize = 26.sp,
                lineHeight = 31.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily,
                textAlign = TextAlign.Center,
            )
            // Caller content follows the emblem and title and gets no extra padding beyond the
            // card's own.
            content()
        }
    }
}

/**
 * The account flag switches between two styles. True gives the smaller blueSoft text at 13.sp with
 * no bottom padding. False gives textSecondary at 15.sp with 5.dp below, which is added on top of
 * the column's 8.dp spacing.
 */
@Composable
fun TvSetupNote(
    text: String,
    account: Boolean = false,
) {
    Text(
        text = text,
        modifier = Modifier
            .widthIn(max = 354.dp)
            .padding(bottom = if (account) 0.dp else 5.dp),
        color = if (account) AxisColors.blueSoft else AxisColors.textSecondary,
        fontSize = if (account) 13.sp else 15.sp,
        lineHeight = if (account) 18.sp else 20.sp,
        fontFamily = axisBodyFontFamily,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun TvSetupAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // This flag is local to each button and is set from onFocusChanged. Because it reads hasFocus,
    // it is also true when a child of the button holds focus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)

    // The normal container and content colours follow the focused flag, so they swap to blueSoft
    // and background whenever focus is reported. These match the focusedContainerColor and
    // focusedContentColor values. The width is capped at 252.dp and the height is at least 44.dp.
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.hasFocus }
            .widthIn(max = 252.dp)
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = 1.025f),
        shape = ButtonDefaults.shape(shape = shape),
        colors = ButtonDefaults.colors(
            containerColor = if (focused) AxisColors.blueSoft else AxisColors.backgroundSoft,
            contentColor = if (focused) AxisColors.background else AxisColors.textPrimary,
            focusedContainerColor = AxisColors.blueSoft,
            focusedContentColor = AxisColors.background,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = axisBodyFontFamily,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

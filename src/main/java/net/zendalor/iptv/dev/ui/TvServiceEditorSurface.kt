/*
 * Draws a dimmed full-screen overlay holding a centered, size-capped, scrollable panel. The panel
 * shows a title, a subtitle and the caller's content, and TvServiceEditorNotice draws a tinted
 * message box. When a notice is placed inside the surface's content, its bring-into-view request
 * can scroll the panel's verticalScroll container so that an error message becomes visible. The
 * two functions share only the AxisColors and font definitions.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun TvServiceEditorSurface(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // imePadding is applied before the outer 12dp padding, so the overlay shrinks above the
    // on-screen keyboard and the centered panel stays clear of it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AxisColors.background.copy(alpha = 0.92f))
            .imePadding()
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The width and height caps and tvPanel come before
        // verticalScroll, so the panel stays at most 580 by 440 dp while its contents scroll
        // inside it. Padding placed after the scroll belongs to the scrolled content.
        Column(
            modifier = Modifier
                .widthIn(max = 580.dp)
                .fillMaxWidth()
                .heightIn(max = 440.dp)
                .tvPanel()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = AxisColors.textPrimary,
                fontSize = 22.sp,
                fontFamily = axisDisplayFontFamily,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = AxisColors.textSecondary,
                fontSize = 11.sp,
                fontFamily = axisBodyFontFamily,
                lineHeight = 15.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The content lambda runs in this ColumnScope, so its children stack below the
            // subtitle and share the panel's scroll state.
            content()
        }
    }
}

/**
 * Renders a full-width tinted message box after an 8dp gap, in error styling when error is true
 * and warning styling otherwise.
 */
@Composable
internal fun TvServiceEditorNotice(message: String, error: Boolean) {
    // The requester is remembered so the same instance stays attached to the Text across
    // recompositions.
    val requester = remember { BringIntoViewRequester() }
    // The effect is keyed on message and error, so it restarts when either changes. Each new error
    // message is scrolled into view once, and warnings never move the scroll position.
    LaunchedEffect(message, error) {
        if (error) {
            requester.bringIntoView()
        }
    }
    Spacer(Modifier.height(8.dp))
    // A single error-or-warning color drives both layers: a 10% alpha fill and a 45% alpha border,
    // both with matching 10dp corners.
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(requester)
            .background(
                (if (error) AxisColors.error else AxisColors.warning).copy(alpha = 0.10f),
                RoundedCornerShape(10.dp),
            )
            .border(
                1.dp,
                (if (error) AxisColors.error else AxisColors.warning).copy(alpha = 0.45f),
                RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = AxisColors.textPrimary,
        fontSize = 11.sp,
        fontFamily = axisBodyFontFamily,
        lineHeight = 15.sp,
    )
}

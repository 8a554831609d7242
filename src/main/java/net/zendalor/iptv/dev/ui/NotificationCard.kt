/*
 * Composables that draw rounded notification cards: an icon slot beside a column with a title and
 * extra content, in a compact or full-width layout. RoutineNotificationCard reads the current
 * notice from a RoutineNotificationPresentation and fades the card in or out. While the screen is
 * resumed, it calls awaitReadingWindow for that notice's operation. The card's icon is a
 * ResultIcon, which picks a color and a small drawn glyph from the notice's result. Both icons sit
 * in the same NotificationIconFrame circle.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.tv.material3.Text

@Composable
fun NotificationCard(
    title: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(9.dp)
    // Compact cards size to their content up to 310dp wide; full cards span the parent width.
    val cardModifier = if (compact) modifier.widthIn(max = 310.dp) else modifier.fillMaxWidth()
    Row(
        modifier = cardModifier
            .background(Brush.horizontalGradient(listOf(AxisColors.surfaceRaised, AxisColors.glassStrong)), shape)
            .border(1.dp, AxisColors.divider, shape)
            .padding(horizontal = 12.dp, vertical = if (compact) 7.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = if (compact) Alignment.CenterVertically else Alignment.Top,
    ) {
        icon()

        // In full mode the weight gives the column the row width left after the icon, so long text
        // wraps and ellipsizes inside the card.
        Column(
            modifier = if (compact) Modifier else Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = AxisColors.textPrimary,
                fontSize = if (compact) 15.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = if (compact) axisBodyFontFamily else axisDisplayFontFamily,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) 4 else 2,
            )
            content()
        }
    }
}

@Composable
fun NotificationSymbol(symbol: String) {
    NotificationIconFrame {
        Text(text = symbol, color = AxisColors.blueSoft, fontSize = 23.sp)
    }
}

@Composable
fun NotificationIconFrame(
    tint: Color = AxisColors.blueSoft,
    content: @Composable BoxScope.() -> Unit,
) {
    // A 32dp circle filled with the tint at 12% alpha; the content is centered in it.
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(tint.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

@Composable
fun RoutineNotificationCard(presentation: RoutineNotificationPresentation) {
    val notice = presentation.current
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // The effect restarts whenever the notice or the lifecycle changes, which cancels the previous
    // wait. repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels
    // it when it drops below. A null or expired notice launches nothing.
    LaunchedEffect(notice, lifecycleOwner) {
        if (notice != null && !notice.expired) {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                presentation.awaitReadingWindow(notice.operation)
            }
        }
    }
    // Visibility uses the same null-and-expired test as the effect above, fading in over 180ms and
    // out over 160ms.
    AnimatedVisibility(
        visible = notice != null && !notice.expired,
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(160)),
    ) {
        // The visible expression is only a Boolean and does not narrow notice, so this check
        // supplies a non-null item and renders nothing when there is none.
        val item = notice ?: return@AnimatedVisibility
        NotificationCard(
            title = item.title,
            icon = { ResultIcon(item.result) },
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            compact = item.detail.isEmpty(),
        ) {
            if (item.detail.isNotEmpty()) {
                Text(
                    text = item.detail,
                    modifier = Modifier.padding(top = 2.dp),
                    color = AxisColors.textSecondary,
                    fontSize = 14.sp,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

@Composable
private fun ResultIcon(result: NoticeResult) {
    // REMOVED uses the error color and FAILURE uses the warning color, so each glyph is drawn in
    // the same tone as its circle.
    val tone = when (result) {
        NoticeResult.SUCCESS -> AxisColors.success
        NoticeResult.REMOVED -> AxisColors.error
        NoticeResult.FAILURE -> AxisColors.warning
    }
    NotificationIconFrame(tone) {
        Canvas(Modifier.size(18.dp)) {
            // Glyph points are fractions of the 18dp canvas. For SUCCESS, the check mark runs from
            // (2.16, 8.46)dp to (7.2, 12.96)dp to (15.84, 4.32)dp, with a 2dp round-capped stroke.
            val stroke = 2.dp.toPx()
            when (result) {
                NoticeResult.SUCCESS -> {
                    drawLine(tone, Offset(size.width * 0.12f, size.height * 0.47f), Offset(size.width * 0.40f, size.height * 0.72f), stroke, StrokeCap.Round)
                    drawLine(tone, Offset(size.width * 0.40f, size.height * 0.72f), Offset(size.width * 0.88f, size.height * 0.24f), stroke, StrokeCap.Round)
                }
                // A horizontal dash through the center, from 15% to 85% of the width.
                NoticeResult.REMOVED -> drawLine(tone, Offset(size.width * 0.15f, center.y), Offset(size.width * 0.85f, center.y), stroke, StrokeCap.Round)
                NoticeResult.FAILURE -> {
                    // A bar over the upper part of the canvas plus a dot of radius about 1.16dp
                    // (2dp × 0.58) at 82% of the height form an exclamation mark.
                    drawLine(tone, Offset(center.x, size.height * 0.14f), Offset(center.x, size.height * 0.56f), stroke, StrokeCap.Round)
                    drawCircle(tone, stroke * 0.58f, Offset(center.x, size.height * 0.82f))
                }
            }
        }
    }
}

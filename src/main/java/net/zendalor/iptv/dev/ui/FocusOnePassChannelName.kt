/*
 * Renders parts of a channel guide: a channel name that, when selected, scrolls once sideways to
 * reveal text that does not fit, a small bell mark drawn on a canvas, and two helpers that turn
 * search index hits into AxisSearchResult entries. The name composable owns its scroll state and
 * restarts its animation whenever the text or the measured overflow changes. Channel hits are
 * tagged CHANNEL, and program hits are tagged ON_NOW or UPCOMING.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

@Composable
internal fun FocusOnePassChannelName(
    text: String,
    selected: Boolean,
    playing: Boolean,
) {
    // Unselected names are static. Because of the early return, the scroll state is only
    // remembered while the name is selected, so it is rebuilt each time the name becomes selected
    // again.
    if (!selected) {
        Text(
            text = text,
            color = if (playing) AxisColors.success else AxisColors.textPrimary,
            fontFamily = axisBodyFontFamily,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 18.sp,
            maxLines = 1,
            softWrap = false,
        )
        return
    }

    val scrollState = rememberScrollState()
    // Reading maxValue during composition makes the effect key follow the measured overflow, so
    // the animation restarts when layout reports a new width.
    val maxScroll = scrollState.maxValue
    // Scroll an overflowing name to its end once, pause, then snap back to the start.
    LaunchedEffect(text, maxScroll) {
        // A restarted effect first jumps back to the left edge so each pass starts from the
        // beginning of the name.
        scrollState.scrollTo(0)
        val target = scrollState.maxValue
        // A name that fits has no scroll range and gets no animation.
        if (target <= 0) return@LaunchedEffect
        delay(700)
        // Travel time is 1000 ms plus 4 ms per pixel of overflow, clamped. For example, 50 px
        // gives 1200 ms, 20 px gives 1080 ms which is raised to 1100 ms, and 600 px gives 3400 ms
        // which is cut to 3000 ms.
        val travelMillis = (1_000 + target * 4).coerceIn(1_100, 3_000)
        scrollState.animateScrollTo(
            value = target,
            animationSpec = tween(durationMillis = travelMillis),
        )
        delay(650)
        scrollState.animateScrollTo(
            value = 0,
            animationSpec = tween(durationMillis = 320),
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            modifier = Modifier.horizontalScroll(scrollState, enabled = false),
            color = if (playing) AxisColors.success else AxisColors.blueSoft,
            fontFamily = axisBodyFontFamily,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
internal fun ReminderBellMark(
    selected: Boolean,
) {
    val color = if (selected) AxisColors.background else AxisColors.blueSoft
    // Every coordinate is a fraction of the 13 dp box, so the drawing scales with its size.
    Canvas(modifier = Modifier.size(13.dp)) {
        // The stroke is 10% of the smaller side, and never thinner than 1 px.
        val strokeWidth = (size.minDimension * 0.10f).coerceAtLeast(1f)
        // This is an open outline that rises from the lower left flare, over the dome, and down to
        // the lower right flare.
        val bell = Path().apply {
            moveTo(size.width * 0.24f, size.height * 0.66f)
            quadraticBezierTo(size.width * 0.34f, size.height * 0.56f, size.width * 0.34f, size.height * 0.38f)
            cubicTo(
                size.width * 0.34f,
                size.height * 0.18f,
                size.width * 0.66f,
                size.height * 0.18f,
                size.width * 0.66f,
                size.height * 0.38f,
            )
            quadraticBezierTo(size.width * 0.66f, size.height * 0.56f, size.width * 0.76f, size.height * 0.66f)
        }
        drawPath(
            path = bell,
            color = color,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // The rim line sits at 70% height, slightly wider than the flares. The clapper dot sits
        // below it and the knob dot sits above the dome.
        drawLine(
            color = color,
            start = Offset(size.width * 0.20f, size.height * 0.70f),
            end = Offset(size.width * 0.80f, size.height * 0.70f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        drawCircle(
            color = color,
            radius = size.width * 0.055f,
            center = Offset(size.width * 0.50f, size.height * 0.83f),
        )
        drawCircle(
            color = color,
            radius = size.width * 0.04f,
            center = Offset(size.width * 0.50f, size.height * 0.15f),
        )
    }
}

internal fun buildAxisChannelSearchResults(
    query: String,
    searchIndex: AxisSearchIndex,
    favoriteChannelIds: Set<String>,
    currentChannelId: String,
    preferredCategoryRoots: Set<String>,
): List<AxisSearchResult> {
    // Channel matches are capped at eight results.
    return searchIndex.searchChannels(
        rawQuery = query,
        favoriteChannelIds = favoriteChannelIds,
        currentChannelId = currentChannelId,
        preferredCategoryRoots = preferredCategoryRoots,
        limit = 8,
    ).map { hit ->
        AxisSearchResult(
            kind = AxisSearchKind.CHANNEL,
            channel = hit.channel,
            score = hit.score,
        )
    }
}

internal fun buildAxisProgramSearchResults(
    query: String,
    searchIndex: AxisSearchIndex,
    favoriteChannelIds: Set<String>,
    currentChannelId: String,
    preferredCategoryRoots: Set<String>,
): List<AxisSearchResult> {
    // No limit is passed, so the number of program hits is left to searchPrograms.
    return searchIndex.searchPrograms(
        rawQuery = query,
        favoriteChannelIds = favoriteChannelIds,
        currentChannelId = currentChannelId,
        preferredCategoryRoots = preferredCategoryRoots,
    ).map { hit ->
        AxisSearchResult(
            kind = if (hit.onNow) AxisSearchKind.ON_NOW else AxisSearchKind.UPCOMING,
            channel = hit.channel,
            program = hit.program,
            score = hit.score,
        )
    }
}

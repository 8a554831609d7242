/*
 * The program reminder card: a notification card with a clock icon, the reminder heading, the
 * programme and channel, the timing line and how many more reminders share the prompt. While the
 * screen is resumed it waits out the presentation's reading window, then fades away.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.tv.material3.Text

/**
 * Shows the reminder card only while visible is true and presentation.expired is false; the
 * reading-window effect and AnimatedVisibility test that same pair of values.
 */
@Composable
internal fun ProgramReminderCard(
    presentation: ReminderCardPresentation,
    visible: Boolean,
    heading: String,
    programTitle: String,
    channelName: String,
    timing: String,
    additionalCount: Int,
) {
    // The lifecycle itself, not its owner, is the effect key, so a different lifecycle restarts
    // the wait.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // The reading window only runs while the card may show and the screen is resumed.
    LaunchedEffect(presentation, visible, lifecycleOwner) {
        // A hidden card or an already expired presentation launches nothing, and the effect body
        // ends at once.
        if (visible && !presentation.expired) {
            // repeatOnLifecycle suspends until the lifecycle is RESUMED and runs the block. It
            // cancels the block when the lifecycle drops below RESUMED and starts it again on the
            // next resume. It returns only when the lifecycle is destroyed or the effect is
            // cancelled.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Pausing the screen cancels this call, and resuming calls it again from the start
                // of the block.
                presentation.awaitReadingWindow()
            }
        }
    }
    // The card fades in over 180 ms and out over 160 ms; the exit keeps the content composed until
    // the fade ends.
    AnimatedVisibility(
        visible = visible && !presentation.expired,
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(160)),
    ) {
        // A polite live region asks accessibility services to announce changes to the card without
        // interrupting speech already in progress.
        NotificationCard(
            title = heading,
            icon = ComposableSingletonsProgramReminderCard.reminderIcon,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            Text(
                text = programTitle,
                modifier = Modifier.padding(top = 2.dp),
                color = AxisColors.textPrimary,
                fontSize = 14.sp,
                fontFamily = axisBodyFontFamily,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Channel and timing are joined with a middle dot, for example "News 24 · 8:00 PM",
            // and cut to one line.
            Text(
                text = "$channelName · $timing",
                color = AxisColors.textSecondary,
                fontSize = 13.sp,
                fontFamily = axisBodyFontFamily,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A zero or negative count adds no line; a count of 2 reads "+2 more".
            if (additionalCount > 0) {
                Text(
                    text = "+$additionalCount more",
                    color = AxisColors.textMuted,
                    fontSize = 12.sp,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

@Composable
internal fun ReminderClockIcon() {
    NotificationIconFrame {
        Canvas(Modifier.size(18.dp)) {
            // A clock face with its hands at ten past the hour.
            val stroke = 2.dp.toPx()
            // The radius is 0.42 of the shorter side. On the 18 dp canvas that is about 7.6 dp,
            // and the 2 dp stroke centred on it reaches about 8.6 dp, inside the 9 dp half-width.
            drawCircle(AxisColors.blueSoft, size.minDimension * 0.42f, center, style = Stroke(stroke))
            // The minute hand runs straight up from the centre to 26% of the height.
            drawLine(AxisColors.blueSoft, center, Offset(center.x, size.height * 0.26f), stroke, StrokeCap.Round)
            // The hour hand runs to 70% of the width and 60% of the height, right of and slightly
            // below the centre.
            drawLine(AxisColors.blueSoft, center, Offset(size.width * 0.70f, size.height * 0.60f), stroke, StrokeCap.Round)
        }
    }
}

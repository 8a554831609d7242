/*
 * Draws the channel information panel shown over playback. `ChannelLowerThird` fixes the panel in
 * watching mode with logo network loading allowed, and passes its favourite, number, slot and
 * stream details through to `ChannelInfoPanel`. The panel keeps one piece of local state, a
 * wall-clock time refreshed every 30 seconds. That time, in seconds, feeds the guide helpers for
 * the current title, time range, progress bar and next title. The millisecond value is formatted
 * for the corner clock.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

/**
 * Lower-third wrapper for the playing channel: it always passes `browsing = false`, so the stream
 * summary can appear and the hint reads "Quick actions".
 */
@Composable
internal fun ChannelLowerThird(
    channel: AxisChannel,
    snapshot: ChannelEpgSnapshot,
    isFavorite: Boolean,
    personalChannelNumber: Int?,
    snappedSlot: Int?,
    streamSummary: String?
) {
    ChannelInfoPanel(
        channel = channel,
        snapshot = snapshot,
        allowLogoNetwork = true,
        browsing = false,
        isFavorite = isFavorite,
        personalChannelNumber = personalChannelNumber,
        snappedSlot = snappedSlot,
        streamSummary = streamSummary
    )
}

/**
 * Lays out one fixed-height row: an optional rank stripe and number, the identity tile, a channel
 * column, a divider, a now-playing column and an up-next box. The defaults let callers that only
 * browse omit favourite, number, slot and stream details.
 */
@Composable
internal fun ChannelInfoPanel(
    channel: AxisChannel,
    snapshot: ChannelEpgSnapshot,
    allowLogoNetwork: Boolean,
    browsing: Boolean,
    isFavorite: Boolean = false,
    personalChannelNumber: Int? = null,
    snappedSlot: Int? = null,
    streamSummary: String? = null
) {
    val shape = RoundedCornerShape(15.dp)
    // Kept in `remember`, so the value survives recomposition; updating it recomposes every guide
    // text that reads `nowSeconds` or `clock`.
    var nowMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    // Refresh the panel's clock every 30 seconds.
    LaunchedEffect(Unit) {
        // The loop sets the time before its first delay, so the panel is current as soon as it
        // appears. `delay` is the suspension point where the effect is cancelled when the panel
        // leaves composition.
        while (true) {
            nowMillis = System.currentTimeMillis()
            delay(30_000L)
        }
    }
    // Integer division drops the milliseconds, e.g. 90_999 ms becomes 90 s, before the value goes
    // to the guide helpers.
    val nowSeconds = nowMillis / 1_000L
    val clock = formatLiveInfoClock(nowMillis)
    Row(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .height(104.dp)
            .tvPanel(shape)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only whether `snappedSlot` is present matters, not its value. A snapped channel gets
        // gold even if it is also a favourite, a favourite alone gets blue, and neither gives
        // null. A null colour hides the stripe and leaves any number muted.
        val rankColor = snappedSlot?.let { AxisColors.snapGold }
            ?: if (isFavorite) AxisColors.electricBlue else null
        if (rankColor != null) {
            Box(
                Modifier
                    .width(3.dp)
                    .height(64.dp)
                    .background(rankColor, RoundedCornerShape(99.dp))
            )
            Spacer(Modifier.width(8.dp))
        }
        // The number gets a fixed 24 dp slot, so rows with one-, two- or three-digit numbers start
        // the identity tile at the same x position.
        if (personalChannelNumber != null) {
            Text(
                text = personalChannelNumber.toString(),
                modifier = Modifier.width(24.dp),
                color = rankColor ?: AxisColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
        }
        ChannelIdentityTile(channel = channel, allowLogoNetwork = allowLogoNetwork)
        Spacer(Modifier.width(14.dp))
        // The three weighted columns (0.25, 0.48 and 0.27) add up to 1 and split only the width
        // left after the fixed tiles and spacers. For example, 1000 dp left over gives 250, 480
        // and 270 dp.
        Column(
            modifier = Modifier.weight(0.25f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            val category = compactCategoryLabel(channel.category)
            Text(
                text = when {
                    // A blank category label drops the separator, so the line reads just
                    // "Watching" or "Browsing" rather than ending in a dangling dot.
                    category.isBlank() -> if (browsing) "Browsing" else "Watching"
                    else -> "${if (browsing) "Browsing" else "Watching"}  ·  $category"
                },
                color = AxisColors.blueSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = channel.displayName,
                color = AxisColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // `isNullOrBlank` lets the compiler treat `streamSummary` as a non-null String in the
            // block. The summary is only shown while watching, never while browsing.
            if (!browsing && !streamSummary.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = streamSummary,
                    color = AxisColors.blueSoft,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        Box(
            Modifier
                .width(1.dp)
                .height(58.dp)
                .background(AxisColors.divider.copy(alpha = 0.72f))
        )
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(0.48f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // The title may wrap to two lines. The tight 22 sp line height keeps two lines of 21
            // sp text inside the 104 dp row.
            Text(
                text = quickGuideNowTitle(channel, snapshot, nowSeconds),
                color = AxisColors.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = quickGuideNowTime(snapshot, nowSeconds),
                    color = AxisColors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = axisBodyFontFamily
                )
            }
            Spacer(Modifier.height(5.dp))
            // Reads the same `nowSeconds` as the title and time texts, so all three describe the
            // same programme at each refresh.
            ProgramProgress(snapshot, nowSeconds)
            // The hint names what OK does in the current mode: tune to the channel while browsing,
            // or open quick actions while watching.
            Text(
                text = if (browsing) "OK   Watch channel" else "OK   Quick actions",
                modifier = Modifier.padding(top = 3.dp),
                color = AxisColors.blueSoft,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                lineHeight = 12.sp
            )
        }
        Spacer(Modifier.width(14.dp))
        // Its background is applied before the padding, so the tinted rounded box includes the 10
        // dp by 5 dp inset around its texts.
        Column(
            modifier = Modifier
                .weight(0.27f)
                .background(AxisColors.backgroundSoft, RoundedCornerShape(9.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Up next",
                color = AxisColors.blueSoft,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisBodyFontFamily,
                lineHeight = 13.sp
            )
            // Looks up the next programme against the same refreshed time, so it advances on a
            // 30-second tick rather than at the exact programme boundary.
            Text(
                text = quickGuideNextTitle(snapshot, nowSeconds),
                color = AxisColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(Modifier.height(3.dp))
            // Formatted once per recomposition from `nowMillis`, so the shown clock can lag real
            // time by up to the 30-second refresh interval.
            Text(
                text = clock,
                color = AxisColors.textSecondary,
                fontSize = 12.sp,
                fontFamily = axisBodyFontFamily,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

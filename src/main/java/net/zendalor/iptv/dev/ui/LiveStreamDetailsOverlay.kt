/*
 * Draws a panel over live playback that shows one of two views: stream details, with video and
 * audio cards built from a diagnostics snapshot, or quick actions, with a shortcut row and an
 * optional strip of recent channels. The caller picks the view and focus through two indices,
 * where -1 means unset. A non-negative actionIndex selects quick actions, and a non-negative
 * recentIndex moves focus from the shortcuts to a recent channel. The header always shows the
 * channel name, an optional colored rail and remote-key hints that match the current view.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.ServiceChannel

/**
 * The function holds no focus state of its own: callers change actionIndex and recentIndex as the
 * user navigates and recompose, so the defaults of -1 render the plain details view.
 */
@Composable
internal fun LiveStreamDetailsOverlay(
    snapshot: LiveStreamDiagnosticsSnapshot,
    isFavorite: Boolean,
    snappedSlot: Int?,
    actionIndex: Int = -1,
    recentIndex: Int = -1,
    recent: List<ServiceChannel> = emptyList(),
    multiViewEnabled: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.82f)
            .quickPanel()
            .padding(horizontal = 22.dp, vertical = 17.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title column all width left over after the right-hand column,
            // which keeps its natural size, so long names push against the hints and not past
            // them.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (actionIndex >= 0) "Quick actions" else "Stream details",
                    color = AxisColors.electricBlue,
                    fontSize = 12.sp,
                    fontFamily = axisBodyFontFamily,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A snapped slot wins over favorite, so a channel that is both gets the gold
                    // rail; with neither, no rail or spacer is drawn and the name starts flush
                    // left.
                    val rail = when { snappedSlot != null -> AxisColors.snapGold; isFavorite -> AxisColors.electricBlue; else -> null }
                    if (rail != null) {
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(24.dp)
                                .background(rail, RoundedCornerShape(99.dp))
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(
                        text = snapshot.channelName,
                        color = AxisColors.textPrimary,
                        fontSize = 20.sp,
                        fontFamily = axisDisplayFontFamily,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // compactSummary is nullable; when null, both the text and its 3 dp spacer are
                // skipped, so the hint line moves up.
                snapshot.compactSummary?.let { compact ->
                    Text(
                        text = compact,
                        color = AxisColors.blueSoft,
                        fontSize = 11.sp,
                        fontFamily = axisBodyFontFamily,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                }
                // Key hints for the current focus mode
                Text(
                    text = when {
                        // The order of the branches matters: recentIndex is checked first, so
                        // actionIndex 2 with recentIndex 0 still shows the channel hints. With
                        // actions focused, the down hint offers RECENT only when the list has
                        // entries, otherwise up to DETAILS. The hint's color turns to success only
                        // when playbackHealthy is true.
                        recentIndex >= 0 -> "← → CHANNEL  •  OK TUNE  •  ↑ ACTIONS  •  BACK LIVE TV"
                        actionIndex >= 0 && recent.isNotEmpty() ->
                            "← → ACTION  •  OK OPEN  •  ↓ RECENT  •  BACK LIVE TV"
                        actionIndex >= 0 -> "← → ACTION  •  OK OPEN  •  ↑ DETAILS  •  BACK LIVE TV"
                        else -> "${snapshot.playbackState}  •  CH +/−  •  ↓ QUICK ACTIONS  •  BACK LIVE TV"
                    },
                    color = if (snapshot.playbackHealthy) AxisColors.success else AxisColors.textMuted,
                    fontSize = 11.sp,
                    fontFamily = axisBodyFontFamily,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The same actionIndex test as the heading picks the body, so the heading and the content
        // always agree on the view.
        if (actionIndex >= 0) {
            // While a recent channel has focus, focusedId is null so no shortcut looks focused;
            // getOrNull also gives null, not an exception, when actionIndex is past the end of
            // quickShortcuts.
            QuickShortcutRow(
                destination = if (recentIndex < 0) quickShortcuts.getOrNull(actionIndex) else null,
                multiViewEnabled = multiViewEnabled
            )
            // This uses the same emptiness check as the header hint, so the down-to-recent hint
            // appears exactly when this strip is drawn.
            if (recent.isNotEmpty()) {
                Text(
                    text = "Recent channels",
                    color = AxisColors.blueSoft,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Every entry gets weight(1f), so the row divides its width equally however
                    // many recent channels are passed. For example, four channels each take a
                    // quarter of the width, less the 5 dp gaps.
                    recent.forEachIndexed { i, item ->
                        val shape = RoundedCornerShape(7.dp)
                        // Only the entry whose index equals recentIndex is focused, so -1 leaves
                        // all of them plain. Focus swaps the fill and raises the border from 1 dp
                        // to 2 dp.
                        val focused = i == recentIndex
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .background(
                                    if (focused) AxisColors.surfaceFocused else AxisColors.backgroundSoft,
                                    shape
                                )
                                .border(
                                    width = if (focused) 2.dp else 1.dp,
                                    color = if (focused) AxisColors.blueSoft else AxisColors.divider,
                                    shape = shape
                                )
                                .padding(5.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A monogram of the display name is passed as fallback content, and
                            // the content description is null.
                            RemoteChannelLogo(
                                item.channel.logoUrl,
                                null,
                                Modifier.size(22.dp),
                                fallback = {
                                    Text(
                                        text = channelMonogram(item.channel.displayName),
                                        color = AxisColors.blueSoft,
                                        fontSize = 12.sp
                                    )
                                }
                            )
                            // Weighted columns can be narrow, so the name is held to one line and
                            // ellipsized.
                            Text(
                                text = item.channel.displayName,
                                color = AxisColors.textPrimary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        } else {
            // In details mode, two equally weighted cards sit side by side, top-aligned, so cards
            // of different heights line up at their top edges.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each row pairs a fixed label with a snapshot value, and the list order sets the
                // order in which rows appear on the card.
                StreamDetailsCard(
                    title = "VIDEO",
                    rows = listOf(
                        "RESOLUTION" to snapshot.resolution,
                        "FRAME RATE" to snapshot.frameRate,
                        "CODEC" to snapshot.videoCodec,
                        "BITRATE" to snapshot.videoBitrate
                    ),
                    modifier = Modifier.weight(1f)
                )
                StreamDetailsCard(
                    title = "AUDIO",
                    rows = listOf(
                        "CODEC" to snapshot.audioCodec,
                        "CHANNELS" to snapshot.audioChannels,
                        "SAMPLE RATE" to snapshot.audioSampleRate,
                        "BITRATE" to snapshot.audioBitrate
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

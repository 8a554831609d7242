/*
 * Renders one channel row of the timeline guide as a stateless Compose function. The first quarter
 * of the row holds the favourite bar, the number, the channel mark and the name. The remaining
 * three quarters hold programme segments that timelineSegments builds from the EPG snapshot and
 * cursorStart. Every colour and border comes from the flags, with moveMode outranking isSelected
 * and isSelected outranking isCurrent. Reminder bells come from checking ids, built from the
 * channel id and each programme's start time, against reminderProgramIds.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import net.zendalor.iptv.dev.data.axisProgramReminderId
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

// Draws one channel's line in the timeline guide: its favourite number, name, and programme segments.
@Composable
internal fun TimelineGuideRow(
    channel: AxisChannel,
    isCurrent: Boolean,
    isSelected: Boolean,
    isFavorite: Boolean,
    favoriteNumber: Int?,
    isSnapped: Boolean,
    moveMode: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    epgSnapshot: ChannelEpgSnapshot,
    cursorStart: Long,
    reminderProgramIds: Set<String>
) {
    // DeferGuideLineupNotice is emitted ahead of the row on every recomposition, but only while
    // move mode is on.
    if (moveMode) {
        DeferGuideLineupNotice()
    }
    val rowShape = RoundedCornerShape(7.dp)
    // Segments are recomputed on each composition; each one supplies the startSlot, spanSlots,
    // title, hasProgram and programStartTimestamp values read below.
    val segments = timelineSegments(channel, epgSnapshot, cursorStart)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(33.dp)
            .background(
                color = when {
                    // moveMode is tested first, so a row being moved gets the warning tint even
                    // when it is also selected or current.
                    moveMode -> AxisColors.warning.copy(alpha = 0.11f)
                    isSelected -> AxisColors.surfaceFocused
                    isCurrent -> AxisColors.surfaceRaised
                    else -> AxisColors.surface
                },
                shape = rowShape
            )
            .border(
                width = when {
                    // A width of 0.dp equals Dp.Hairline, which Compose draws as a one-pixel line,
                    // so plain rows still get a thin edge in the divider colour.
                    moveMode -> 2.dp
                    isSelected -> 1.dp
                    else -> 0.dp
                },
                color = when {
                    moveMode -> AxisColors.warning
                    isSelected -> AxisColors.blueMuted
                    else -> AxisColors.divider
                },
                shape = rowShape
            )
            .padding(horizontal = 7.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 0.25 and 0.75 split the padded width 1:3. For example, a 1200dp row less
        // 14dp of padding gives 296.5dp for channel info and 889.5dp for programmes.
        Row(
            modifier = Modifier.weight(0.25f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 99.dp corner radius is far more than half of the 3dp width, so the bar is drawn as
            // a pill: gold when snapped, blue otherwise.
            if (isFavorite) {
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(23.dp)
                        .background(
                            if (isSnapped) AxisColors.snapGold else AxisColors.electricBlue,
                            RoundedCornerShape(99.dp)
                        )
                )
                Spacer(Modifier.width(5.dp))
            }
            // The number appears whenever it is non-null, whether or not the channel is a
            // favourite. Its fixed 24.dp width keeps names lined up across one- and two-digit
            // numbers. For its colour, snapped outranks move mode, which outranks favourite or
            // selected.
            if (favoriteNumber != null) {
                Text(
                    text = favoriteNumber.toString(),
                    modifier = Modifier.width(24.dp),
                    color = when {
                        isSnapped -> AxisColors.snapGold
                        moveMode -> AxisColors.warning
                        isFavorite -> AxisColors.electricBlue
                        isSelected -> AxisColors.electricBlue
                        else -> AxisColors.textMuted
                    },
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    fontFamily = axisBodyFontFamily,
                    maxLines = 1
                )
                Spacer(Modifier.width(4.dp))
            }
            GuideChannelMark(channel)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name all the space left after the fixed-width items, so the
            // move arrows shrink the name rather than push past the quarter.
            Column(
                modifier = Modifier
                    .weight(1f)
            ) {
                FocusOnePassChannelName(
                    channel.displayName,
                    isSelected,
                    isCurrent
                )
            }
            if (moveMode) {
                Spacer(Modifier.width(6.dp))
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The arrows only show which moves are possible, through colour: when a move
                    // is impossible the arrow is muted to 36% alpha. They take no input here.
                    Text(
                        text = "▲",
                        color = if (canMoveUp) AxisColors.warning else AxisColors.textMuted.copy(alpha = 0.36f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = axisBodyFontFamily,
                        lineHeight = 14.sp
                    )
                    Text(
                        text = "▼",
                        color = if (canMoveDown) AxisColors.warning else AxisColors.textMuted.copy(alpha = 0.36f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = axisBodyFontFamily,
                        lineHeight = 14.sp
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .weight(0.75f)
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each segment's weight is its spanSlots, so widths follow slot counts; spans of 1 and
            // 3 get a quarter and three quarters of the strip. Only the segment starting at slot 0
            // in a selected row is highlighted.
            segments.forEach { segment ->
                val isHighlighted = isSelected && segment.startSlot == 0
                // A null start timestamp makes let return null, and comparing with true turns that
                // into false, so such segments never show a bell.
                val hasReminder = segment.programStartTimestamp?.let { timestamp ->
                    axisProgramReminderId(channel.id.value, timestamp) in reminderProgramIds
                } == true
                Box(
                    modifier = Modifier
                        .weight(segment.spanSlots.toFloat())
                        .fillMaxHeight()
                        .padding(horizontal = 2.dp, vertical = 1.dp)
                        .background(
                            color = when {
                                // In move mode the highlighted segment takes the warning tint
                                // instead of blueSoft, matching the row.
                                isHighlighted && moveMode -> AxisColors.warning.copy(alpha = 0.14f)
                                isHighlighted -> AxisColors.blueSoft
                                else -> AxisColors.surfaceRaised
                            },
                            shape = RoundedCornerShape(5.dp)
                        )
                        .border(
                            width = if (isHighlighted) 2.dp else 1.dp,
                            color = when {
                                isHighlighted && moveMode -> AxisColors.warning
                                isHighlighted -> AxisColors.blueSoft
                                else -> AxisColors.divider
                            },
                            shape = RoundedCornerShape(5.dp)
                        )
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = segment.title,
                            modifier = Modifier.weight(1f),
                            color = when {
                                // Highlighted titles switch to the background colour to stand out
                                // on the blueSoft fill. This does not apply in move mode, where
                                // the fill is only a faint warning tint.
                                isHighlighted && !moveMode -> AxisColors.background
                                segment.hasProgram -> AxisColors.textPrimary
                                else -> AxisColors.textSecondary
                            },
                            fontSize = 15.sp,
                            fontWeight = if (isHighlighted) FontWeight.SemiBold else FontWeight.Normal,
                            fontFamily = axisBodyFontFamily,
                            lineHeight = 18.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // The title is weighted and so is measured after the bell, which means
                        // long titles are cut off with an ellipsis instead of pushing the bell
                        // out.
                        if (hasReminder) {
                            Spacer(Modifier.width(5.dp))
                            // The bell receives the same highlighted-and-not-moving flag that
                            // picks the title colour, so the two stay visually consistent.
                            ReminderBellMark(isHighlighted && !moveMode)
                        }
                    }
                }
            }
        }
    }
}

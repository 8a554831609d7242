/*
 * Builds the guide's search result lists and channel timeline rows. Channel and EPG search results
 * are merged, ranked by score plus a bonus for their kind, then narrowed by a filter. Program
 * start times are turned into labels. For the timeline, three half-hour slots starting at a cursor
 * are filled from the channel's EPG snapshot, and neighbouring slots that show the same entry are
 * joined into one segment. A small composable draws a rounded channel logo tile.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram

/**
 * The ranking score is the result's score plus a kind bonus of 120, 70 or 0, so a channel match
 * scoring 10 (130) outranks an on-now match scoring 50 (120). Ties are broken by kind order, then
 * channel number, then start time, where a missing program or start sorts first through
 * Long.MIN_VALUE, then program title or channel name.
 */
internal fun mergeAxisSearchResults(
    channelResults: List<AxisSearchResult>,
    epgResults: List<AxisSearchResult>,
): List<AxisSearchResult> =
    (channelResults + epgResults)
        .sortedWith(
            compareByDescending<AxisSearchResult> { it.score + when (it.kind) {
                AxisSearchKind.CHANNEL -> 120
                AxisSearchKind.ON_NOW -> 70
                AxisSearchKind.UPCOMING -> 0
            } }
                .thenBy {
                    when (it.kind) {
                        AxisSearchKind.CHANNEL -> 0
                        AxisSearchKind.ON_NOW -> 1
                        AxisSearchKind.UPCOMING -> 2
                    }
                }
                .thenBy { it.channel.number }
                .thenBy { it.program?.startTimestamp ?: Long.MIN_VALUE }
                .thenBy { it.program?.title ?: it.channel.displayName }
        )

/**
 * ALL returns the given list as is. Every other filter keeps only one kind and keeps the merged
 * ranking order.
 */
internal fun filterAxisSearchResults(
    results: List<AxisSearchResult>,
    filter: AxisSearchFilter,
): List<AxisSearchResult> =
    when (filter) {
        AxisSearchFilter.ALL -> results
        AxisSearchFilter.CHANNELS -> results.filter { it.kind == AxisSearchKind.CHANNEL }
        AxisSearchFilter.ON_NOW -> results.filter { it.kind == AxisSearchKind.ON_NOW }
        AxisSearchFilter.UPCOMING -> results.filter { it.kind == AxisSearchKind.UPCOMING }
    }

/**
 * startTimestamp is in seconds, so it is scaled to milliseconds for Date. A null start yields
 * "Upcoming".
 */
internal fun formatSearchProgramTime(program: ProviderEpgProgram): String =
    program.startTimestamp?.let { timestamp ->
        val date = Date(timestamp * 1000L)
        // The two yyyyMMdd keys are compared as strings in the default time zone, so "Today" means
        // the same local calendar day.
        val todayKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val dateKey = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date)
        val prefix =
            if (todayKey == dateKey) {
                "Today"
            } else {
                // Any other day gets only a weekday abbreviation, so a date a week or more away
                // reads like one within the week.
                SimpleDateFormat("EEE", Locale.getDefault()).format(date)
            }
        val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
        "$prefix $time"
    } ?: "Upcoming"

/**
 * Slot starts are cursorStart, +1800 and +3600 seconds; a cursor of 1000 gives 1000, 2800 and
 * 4600.
 */
internal fun timelineSegments(
    channel: AxisChannel,
    snapshot: ChannelEpgSnapshot,
    cursorStart: Long,
): List<TimelineSegment> =
    (0 until 3).map { slot -> slot * 1_800L + cursorStart }.let { slotStarts ->
        data class SlotValue(
            val key: String,
            val title: String,
            val hasProgram: Boolean,
            val programStartTimestamp: Long?,
        )

        slotStarts.mapIndexed { slotIndex, slotStart ->
            val program = programAt(snapshot, slotStart)
            when {
                // The key is built from start, stop and title, so one program covering several
                // slots gives equal keys there.
                program != null -> SlotValue(
                    key = "${program.startTimestamp}|${program.stopTimestamp}|${program.title}",
                    title = program.title,
                    hasProgram = true,
                    programStartTimestamp = program.startTimestamp,
                )
                // Only the first slot may fall back to the channel's nowTitle ("Live TV" if
                // blank), and it is not marked as a real program.
                slotIndex == 0 && timeLooksCurrent(slotStart) -> SlotValue(
                    key = "fallback-now|${channel.nowTitle}",
                    title = channel.nowTitle.ifBlank { "Live TV" },
                    hasProgram = false,
                    programStartTimestamp = null,
                )
                else -> SlotValue("empty-$slotIndex", "—", false, null)
            }
        }
    }.let { slots ->
        // Collapse consecutive slots showing the same entry into one segment.
        buildList {
            // Keys A, A, empty-2 produce segments (A, span 2, start 0) and (—, span 1, start 2).
            // Empty keys contain their index, so empty slots never merge.
            var index = 0
            while (index < slots.size) {
                val current = slots[index]
                var span = 1
                var nextIndex = index + 1
                while (nextIndex < slots.size && slots[nextIndex].key == current.key) {
                    span += 1
                    nextIndex += 1
                }
                add(TimelineSegment(current.title, span, index, current.hasProgram, current.programStartTimestamp))
                index = nextIndex
            }
        }
    }

@Composable
internal fun GuideChannelMark(channel: AxisChannel) {
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier = Modifier
            .size(29.dp)
            .background(AxisColors.surfaceFocused, shape)
            .border(1.dp, AxisColors.blueMuted.copy(alpha = 0.70f), shape)
            .padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The logo fills the padded 29dp tile, and the trailing block passes a one-line monogram
        // of the display name.
        RemoteChannelLogo(
            url = channel.logoUrl,
            contentDescription = "${channel.displayName} logo",
            modifier = Modifier.fillMaxSize(),
        ) {
            Text(channelMonogram(channel.displayName), color = AxisColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = axisDisplayFontFamily, maxLines = 1)
        }
    }
}

/** The program of [snapshot] that is on air at [atSeconds] (epoch seconds), or null. */
internal fun programAt(snapshot: ChannelEpgSnapshot?, atSeconds: Long): ProviderEpgProgram? =
    snapshot?.let { listOfNotNull(it.current, it.next) + it.programs }?.firstOrNull { program ->
        val start = program.startTimestamp ?: return@firstOrNull false
        val stop = program.stopTimestamp ?: return@firstOrNull false
        atSeconds in start until stop
    }

/** Whether the half-hour slot starting at [slotStartSeconds] holds the current time. */
internal fun timeLooksCurrent(slotStartSeconds: Long): Boolean {
    val now = System.currentTimeMillis() / 1000L
    return now >= slotStartSeconds && now < slotStartSeconds + 1800L
}

/** A slot start (epoch seconds) as 12-hour time in the default locale, such as "9:30 PM". */
internal fun formatSlotTime(timestampSeconds: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(timestampSeconds * 1000L))

/** The guide's header clock for [timestampMillis], such as "9:41 PM". */
internal fun formatGuideClock(timestampMillis: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(timestampMillis))

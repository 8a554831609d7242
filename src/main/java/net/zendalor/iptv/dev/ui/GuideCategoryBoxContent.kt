/*
 * Draws one guide category: a timeline header, then either an explanatory message when there are
 * no rows or a lazily scrolled list of channel rows that share focus, selection and channel
 * states. A current-time dot and line are layered over that column, placed using the box's
 * measured width, so the function must run inside a BoxWithConstraints.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot

/**
 * Apart from listState, which drives the LazyColumn, the states and maps pass straight through to
 * each GuideCategoryItem.
 */
@Composable
internal fun BoxWithConstraintsScope.guideCategoryBoxContent(
    categoryName: String,
    channelsState: MutableState<List<AxisChannel>>,
    filterText: String,
    startSeconds: Long,
    emptyMessage: String? = null,
    listState: LazyListState,
    focusedIndexState: MutableIntState,
    pinnedIds: Set<String>,
    selectedState: MutableState<Boolean>,
    numbers: Map<String, Int>,
    progress: Map<String, ChannelEpgSnapshot>,
    liveIds: Set<String>,
    epgTitles: Map<String, Int>,
) {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        TimelineHeader(startSeconds)
        Spacer(Modifier.height(1.dp))
        if (channelsState.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A caller-supplied emptyMessage wins; otherwise the literal name "My Channels"
                // selects the longer how-to text at 19sp, and any other category gets the 23sp
                // notice.
                Text(
                    emptyMessage ?: if (categoryName == "My Channels") "MY CHANNELS\nYour personal lineup is empty. Browse a category or Search, then hold OK on a channel to add it to My Channels." else "No live channels in this category.",
                    color = AxisColors.textSecondary,
                    fontSize = if (categoryName == "My Channels") 19.sp else 23.sp,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = 25.sp
                )
            }
            // This exits only the Column lambda, so the marker code below still runs; its own
            // isNotEmpty check keeps the marker hidden.
            return@Column
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The list is read once here, and every item receives this same rows instance.
            val rows = channelsState.value
            // Channel ids are the item keys, so they must be unique within rows, because
            // LazyColumn rejects duplicate keys.
            itemsIndexed(rows, key = { _, it -> it.id.value }) { index, _ ->
                GuideCategoryChannelItemContent(
                    rows,
                    filterText,
                    pinnedIds,
                    categoryName,
                    numbers,
                    epgTitles,
                    progress,
                    startSeconds,
                    liveIds,
                    focusedIndexState,
                    selectedState,
                    channelsState,
                )(this, index)
            }
        }
    }
    // Marks the current time on the timeline while it falls inside the shown 90-minute window.
    val now = System.currentTimeMillis() / 1000
    if (channelsState.value.isNotEmpty() && now >= startSeconds && now < startSeconds + 90 * 60) {
        // This is the elapsed fraction of the window, which stays in [0, 1) under the guard above.
        val progressOfWindow = ((now - startSeconds) / (90f * 60f)).coerceIn(0f, 1f)
        val timelineStart = 7.dp
        val timelineWidth = maxWidth - 14.dp
        // The window maps onto the right three quarters of the width after a 7dp inset on each
        // side. Example: maxWidth 1014dp gives timelineWidth 1000dp; at 45 minutes in, progress is
        // 0.5, so the offset is 7 + 1000 × 0.625 = 632dp.
        val timelineOffset = timelineStart + timelineWidth * (0.25f + progressOfWindow * 0.75f)
        // Drawn after the Column, the dot and line overlay the rows, and subtracting half their
        // widths centres both on timelineOffset.
        Box(
            Modifier
                .offset(x = timelineOffset - 2.dp, y = 15.dp)
                .size(4.dp)
                .background(AxisColors.blueSoft, RoundedCornerShape(50))
                .semantics { contentDescription = "Current time" }
        )
        Box(
            Modifier
                .offset(x = timelineOffset - 1.dp, y = 17.dp)
                .width(2.dp)
                .fillMaxHeight(.94f)
                .background(
                    AxisColors.electricBlue.copy(alpha = 0.68f),
                    RoundedCornerShape(99.dp)
                )
        )
    }
}

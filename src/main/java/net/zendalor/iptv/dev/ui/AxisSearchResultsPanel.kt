/*
 * Draws the results area of a TV search screen as one composable that takes all of its state as
 * parameters and keeps only a scroll position of its own. The caller passes both the full result
 * list and the filter-narrowed list. The full list decides whether anything matched at all, and
 * the narrowed list is what gets drawn. A selected index chosen by the caller is clamped to the
 * visible list and drives both the scroll effect and the highlighted row. The branches are checked
 * in a fixed order, so a voice error shows before the hint and a total miss shows before a
 * filter-only miss.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Search results panel: a hint or voice error while the query is blank, otherwise the
// filter strip above either an empty-state message or the scrollable result list.
@Composable
internal fun AxisSearchResultsPanel(
    query: String,
    allResults: List<AxisSearchResult>,
    visibleResults: List<AxisSearchResult>,
    selectedIndex: Int,
    resultsFocused: Boolean,
    filter: AxisSearchFilter,
    favoriteChannelIds: Set<String>,
    currentChannelId: String?,
    voiceError: String?,
    indexingAllChannels: Boolean,
    indexStatus: String?,
) {
    // A new list state per filter, so switching filters starts at the top.
    val listState = remember(filter) { LazyListState() }
    // Clamps the selection into the visible list: with 5 visible results and selectedIndex 9 this
    // gives 4. With no results the upper bound is raised to 0, so the range is 0..0 and coerceIn
    // never receives an inverted range, which would throw.
    val selectedVisibleIndex = selectedIndex.coerceIn(0, (visibleResults.size - 1).coerceAtLeast(0))

    // Keep the selected row in view, with up to two rows above it.
    LaunchedEffect(selectedVisibleIndex, visibleResults.size, filter) {
        // With nothing visible the clamped index is 0 and there is no row to scroll to, so the
        // scroll is skipped.
        if (visibleResults.isNotEmpty()) {
            // Selected row 7 scrolls to item 5, leaving rows 5 and 6 above it. Selected row 1
            // gives -1, which is raised to 0.
            val focusRow = (selectedVisibleIndex - 2).coerceAtLeast(0)
            listState.scrollToItem(focusRow)
        }
    }

    when {
        // The voice error replaces the hint only while the query is blank. Once text is typed, the
        // error appears instead as a muted line under the no-results message.
        voiceError != null && query.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = voiceError,
                color = AxisColors.textSecondary,
                fontSize = 17.sp,
                fontFamily = axisBodyFontFamily,
            )
        }
        query.isBlank() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "Type a channel or program, or use voice search.",
                color = AxisColors.textSecondary,
                fontSize = 17.sp,
                fontFamily = axisBodyFontFamily,
            )
        }
        else -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The strip gets the unfiltered results, so it sees every match whichever filter is
            // active.
            AxisSearchFilterStrip(
                filter,
                allResults,
                resultsFocused,
            )
            Spacer(Modifier.height(6.dp))
            when {
                // This tests allResults, not visibleResults, so it means nothing matched under any
                // filter. The message therefore reflects indexing rather than the filter.
                allResults.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = if (indexingAllChannels) "Loading more guide results…" else "No channels or programs found",
                            color = AxisColors.textPrimary,
                            fontSize = 19.sp,
                            fontFamily = axisDisplayFontFamily,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The two lines exclude each other: an index status always wins over the
                        // generic indexing note, and the note shows only while indexing with no
                        // status.
                        when {
                            indexStatus != null -> {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = indexStatus,
                                    color = AxisColors.textMuted,
                                    fontSize = 12.sp,
                                    fontFamily = axisBodyFontFamily,
                                )
                            }
                            indexingAllChannels -> {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = "Search checks the full live lineup.",
                                    color = AxisColors.textMuted,
                                    fontSize = 12.sp,
                                    fontFamily = axisBodyFontFamily,
                                )
                            }
                        }
                        // In this branch the query is not blank, so this is the only place a voice
                        // error can still appear.
                        if (voiceError != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = voiceError,
                                color = AxisColors.textMuted,
                                fontSize = 12.sp,
                                fontFamily = axisBodyFontFamily,
                            )
                        }
                    }
                }
                // Matches exist, but none pass the current filter, so the filter's emptyLabel
                // names what is missing.
                visibleResults.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "No ${filter.emptyLabel} matches",
                        color = AxisColors.textSecondary,
                        fontSize = 18.sp,
                        fontFamily = axisDisplayFontFamily,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Rows are keyed by result.key, so keys must be unique within visibleResults
                    // or LazyColumn throws. A row is highlighted only while resultsFocused is
                    // true, so the selection stays hidden while results lack focus.
                    itemsIndexed(
                        items = visibleResults,
                        key = { _, result -> result.key },
                    ) { index, result ->
                        AxisSearchResultRow(
                            result = result,
                            selected = resultsFocused && index == selectedVisibleIndex,
                            favorite = result.channel.id.value in favoriteChannelIds,
                            playing = result.channel.id.value == currentChannelId,
                        )
                    }
                }
            }
        }
    }
}

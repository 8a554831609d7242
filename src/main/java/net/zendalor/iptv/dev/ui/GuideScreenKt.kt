/*
 * Lays out the guide surface as two stacked bands that split the parent column's height by weight,
 * 0.34 for the preview row and 0.66 for the guide area. The preview band picks one program, from
 * the selected search result or else from the preview channel's snapshot at slotTimeSeconds. It
 * fills its header, title, time, description and reminder prompt from that program, with fallback
 * text for each. The guide band shows a header row with the section pill, slot hint, optional
 * search input and clock, then either the search results panel or the channel grid, with drawers
 * and a favorite confirmation overlaid on top. All state arrives as State holders read and written
 * directly, so this function keeps nothing of its own
 * except two remembered callbacks.
 */

package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.axisProgramReminderId
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram

// Body of the guide surface: a preview row with the live badge and the focused program's
// details, above the guide area with its header, the search results or the channel grid.
@Composable
internal fun ColumnScope.guideSurfaceBody(
    selectedResult: AxisSearchResult?,
    previewChannel: AxisChannel?,
    reminderIds: Set<String>,
    epgSnapshots: Map<String, ChannelEpgSnapshot>,
    slotTimeSeconds: Long,
    searchActiveState: MutableState<Boolean>,
    categoryTitle: String,
    sectionLabel: String,
    favoriteEnabled: Boolean,
    favoriteModeState: MutableState<Boolean>,
    favoriteCountState: MutableIntState,
    moveModeState: MutableState<Boolean>,
    serviceDrawerOpen: Boolean,
    servicesByName: Map<String, String>,
    railEntry: GuideDrawerNavigation.RailEntry?,
    serviceName: String,
    navigationDrawerOpen: Boolean,
    drawerCategories: List<String>,
    categoryCounts: Map<String, String>,
    selectedCategoryIndex: Int,
    searchResults: List<AxisSearchResult>,
    expandedGroups: Set<String>,
    focusedGroupKey: String,
    searchResultsReady: Boolean,
    searchMessage: String,
    slotOffset: Int,
    searchInputEnabled: Boolean,
    searchFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    guideFocusState: State<Boolean>,
    searchQueryState: MutableState<String>,
    keyboardOpenState: MutableState<Boolean>,
    searchSubmittedState: MutableState<Boolean>,
    searchHeaderIndexState: MutableIntState,
    searchHeaderFocusedState: MutableState<Boolean>,
    selectedSearchKindState: MutableState<String?>,
    guideFocusPendingState: MutableState<Boolean>,
    guideFocusRequester: FocusRequester,
    clockTextState: MutableState<String>,
    searchLoadingState: MutableState<List<AxisSearchResult>>,
    searchSelectionState: MutableIntState,
    searchResultsFocusedState: MutableState<AxisSearchFilter>,
    guideListState: LazyListState,
    guideRowFocusState: MutableState<List<AxisChannel>>,
    focusedRowState: MutableIntState,
    groupedChannels: Map<String, Int>,
    groupLabels: Map<String, Int>,
    providerName: String,
    favoriteConfirmationState: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
    favoriteSlotState: MutableIntState
) {
    // Because this function extends ColumnScope, weight(0.34f) here and weight(0.66f) on the lower
    // Box share the parent column's height: the preview band gets about a third and the guide area
    // the rest.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .weight(0.34f)
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        AxisColors.background.copy(alpha = 0.08f),
                        AxisColors.surfaceRaised,
                        AxisColors.backgroundSoft
                    )
                )
            )
    ) {
        // Within the preview row the badge Box takes weight 0.34 and the details Column takes
        // 0.66, so the badge column is about half as wide as the details column.
        Box(
            modifier = Modifier
                .weight(0.34f)
                .fillMaxHeight()
                .padding(
                    start = GuideLayoutMetrics.PREVIEW_START,
                    top = GuideLayoutMetrics.PREVIEW_TOP,
                    end = 8.dp,
                    bottom = 8.dp
                )
        ) {
            // Modifier order matters here: the first padding insets the pill from the Box corner,
            // the background is drawn after it, and the second padding spaces the text inside the
            // pill; a 99dp corner radius exceeds half the pill height, so both ends are fully
            // round.
            Text(
                text = "LIVE",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 10.dp)
                    .background(
                        color = AxisColors.glassStrong,
                        shape = RoundedCornerShape(99.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = AxisColors.electricBlue,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = axisDisplayFontFamily
            )
        }
        Column(
            modifier = Modifier
                .weight(0.66f)
                .fillMaxHeight()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The selected search result's program wins; otherwise programAt is asked for the
            // preview channel's snapshot (null when the map has no entry for its id) at
            // slotTimeSeconds. reminderId ends up null when searchActiveState
            // is true, when there is no preview channel, or when the
            // program or its start timestamp is null.
            val program: ProviderEpgProgram? = selectedResult?.program
                ?: previewChannel?.let { programAt(epgSnapshots[it.id.value], slotTimeSeconds) }
            // Reminders only apply to the previewed channel outside of search.
            val reminderId = previewChannel
                ?.takeIf { !searchActiveState.value }
                ?.let { reminderChannel ->
                    program?.startTimestamp?.let { axisProgramReminderId(reminderChannel.id.value, it) }
                }
            // Compares the program start, in epoch seconds, with the current time truncated to
            // seconds: a start of 1_000_060 against a now of 1_000_000 counts as upcoming, and a
            // null start gives false through the == true check. The clock is read only during
            // composition, so the value changes only when this recomposes.
            val upcoming = program?.startTimestamp?.let { it > System.currentTimeMillis() / 1000L } == true
            // Both conditions are needed because a null id must never count as set, even if the
            // set could hold such a value.
            val reminderSet = reminderId != null && reminderId in reminderIds

            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Outside search, blank parts are dropped before joining and uppercasing: "Sports"
                // with a blank section gives "SPORTS", and "Sports" with "HD" gives "SPORTS  ·
                // HD"; Locale.ROOT keeps the uppercasing the same on every device locale.
                val headerText = if (searchActiveState.value) {
                    // In search the header shows the selected result's kind label after "SEARCH",
                    // or just "SEARCH" when nothing is selected.
                    selectedResult?.kind?.let { "SEARCH  \u00b7  " + it.label } ?: "SEARCH"
                } else {
                    listOf(categoryTitle, sectionLabel)
                        .filter { it.isNotBlank() }
                        .joinToString("  \u00b7  ")
                        .uppercase(Locale.ROOT)
                }
                // weight(1f, fill = false) lets the header take only the width it needs but shrink
                // and ellipsize when a chip follows, so the chip is never pushed out of the row;
                // alignByBaseline lines it up with the move chip's text.
                Text(
                    text = headerText,
                    modifier = Modifier
                        .alignByBaseline()
                        .weight(1f, fill = false),
                    color = AxisColors.electricBlue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Favorite mode is checked first, so when both flags are on only the favorite
                // strip is shown.
                if (favoriteModeState.value) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // The strip gets the count read from favoriteCountState through
                    // favoriteCountState and whether favoriting is enabled.
                    FavoriteActionStrip(favoriteCountState.intValue, favoriteEnabled)
                } else if (moveModeState.value) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // The move chip uses the Warning colour at 18% alpha behind Warning text so it
                    // stands apart from the blue header.
                    Text(
                        text = "MOVE \u00b7 HOLD \u2191/\u2193 FAST",
                        modifier = Modifier
                            .alignByBaseline()
                            .background(
                                color = AxisColors.warning.copy(alpha = 0.18f),
                                shape = RoundedCornerShape(99.dp)
                            )
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = AxisColors.warning,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = axisBodyFontFamily,
                        maxLines = 1
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Without a preview channel the name line falls back to "Live TV", the same text the
            // title falls back to.
            Text(
                text = previewChannel?.displayName ?: "Live TV",
                color = AxisColors.blueSoft,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisBodyFontFamily,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Title fallback chain: the chosen program's title, then epgNowTitle for the preview
            // channel and its snapshot (possibly null), and only with no preview channel at all
            // the fixed "Live TV".
            val programTitle = program?.title
                ?: if (previewChannel != null) {
                    epgNowTitle(previewChannel, epgSnapshots[previewChannel.id.value]).orEmpty()
                } else {
                    "Live TV"
                }
            Text(
                text = programTitle,
                color = AxisColors.textPrimary,
                fontSize = 25.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = axisDisplayFontFamily,
                lineHeight = 27.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Time follows the same chain as the title: the program's formatted range, then
            // epgNowTime for the preview channel, then "Live".
            val programTime = program?.formatProgramRange()
                ?: if (previewChannel != null) {
                    epgNowTime(previewChannel, epgSnapshots[previewChannel.id.value]).orEmpty()
                } else {
                    "Live"
                }
            Text(
                text = programTime,
                color = AxisColors.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = axisBodyFontFamily
            )
            // The spacer sits inside the let, so a null or blank description leaves no gap above
            // the time line.
            program?.description?.takeIf { it.isNotBlank() }?.let { description ->
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = description,
                    color = AxisColors.textSecondary,
                    fontSize = 13.sp,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    // Upcoming programs leave room for the reminder line.
                    maxLines = if (upcoming) 1 else 2
                )
            }
            // When this shows, the program has a start timestamp, a preview channel exists and
            // search is off, so reminderId is non-null and reminderSet reflects only membership in
            // reminderIds.
            if (!searchActiveState.value && upcoming && previewChannel != null) {
                Spacer(modifier = Modifier.height(3.dp))
                // The prompt text and colour both toggle on reminderSet: green with a remove hint
                // when set, blue with a set hint when not.
                Text(
                    text = if (reminderSet) "REMINDER SET  \u00b7  OK REMOVE" else "OK SET REMINDER",
                    color = if (reminderSet) AxisColors.success else AxisColors.electricBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = axisBodyFontFamily,
                    maxLines = 1
                )
            }
        }
    }
    // A Box is used so that the service drawer, navigation drawer and favorite confirmation
    // declared after the Column draw on top of it, in declaration order.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(0.66f)
    ) {
        // Vertical padding is 6dp in search and 2dp otherwise, giving the search header more room
        // than the compact grid header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            AxisColors.surfaceRaised,
                            AxisColors.background
                        )
                    )
                )
                .padding(
                    horizontal = 24.dp,
                    vertical = if (searchActiveState.value) 6.dp else 2.dp
                )
        ) {
            // Outside search the header row is pinned to 26dp; in search it has no height so the
            // search control sets the row height.
            Row(
                modifier = if (searchActiveState.value) Modifier else Modifier.height(26.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The pill's vertical padding and lineHeight also switch on search, so its 18sp
                // line fits inside the fixed 26dp row when the grid is shown.
                Text(
                    text = sectionLabel,
                    modifier = Modifier
                        .background(
                            color = AxisColors.surfaceFocused,
                            shape = RoundedCornerShape(99.dp)
                        )
                        .padding(
                            horizontal = 12.dp,
                            vertical = if (searchActiveState.value) 4.dp else 2.dp
                        ),
                    color = AxisColors.blueSoft,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily,
                    lineHeight = if (searchActiveState.value) TextUnit.Unspecified else 18.sp,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The slot time and the hint to return to now appear only for a positive
                // slotOffset; zero or a negative offset shows nothing here.
                if (slotOffset > 0) {
                    Text(
                        text = formatSlotTime(slotTimeSeconds) + "  \u00b7  Hold \u25c0 for Now",
                        color = AxisColors.textMuted,
                        fontSize = 11.sp,
                        fontFamily = axisBodyFontFamily
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                if (searchActiveState.value) {
                    // remember has no keys, so this lambda is built once and keeps writing to the
                    // state holders passed in on first composition. Each edit stores the text,
                    // clears the selected kind and marks the search unsubmitted, so typing after a
                    // submit starts a fresh query.
                    val onQueryChange = remember<(String) -> Unit> {
                        { value ->
                            searchQueryState.value = value
                            selectedSearchKindState.value = null
                            searchSubmittedState.value = false
                        }
                    }
                    // Rebuilt when keyboardController or guideFocusState changes. It hides the
                    // keyboard, records the keyboard as closed and sets guideFocusPendingState
                    // before it finally asks guideFocusRequester for focus.
                    val onDone = remember<() -> Unit>(keyboardController, guideFocusState) {
                        {
                            keyboardController?.hide()
                            keyboardOpenState.value = false
                            guideFocusPendingState.value = true
                            requestGuideFocus(guideFocusRequester, guideFocusState)
                        }
                    }
                    // Input is enabled only when searchInputEnabled is also true. The two
                    // highlight flags come from searchHeaderIndexState: index 0 lights the first
                    // and index 1 the second, and both go false once searchSubmittedState is set.
                    // Modifier.weight(1f) makes the control fill the width the non-search spacer
                    // would take.
                    AxisSearchHeaderControl(
                        searchQueryState.value,
                        searchActiveState.value && searchInputEnabled,
                        keyboardOpenState.value,
                        searchActiveState.value &&
                            !searchSubmittedState.value &&
                            searchHeaderIndexState.intValue == 0,
                        searchActiveState.value &&
                            !searchSubmittedState.value &&
                            searchHeaderIndexState.intValue == 1,
                        searchHeaderFocusedState.value,
                        searchFocusRequester,
                        onQueryChange,
                        onDone,
                        Modifier.weight(1f)
                    )
                }
                // Outside search this flexible spacer pushes the clock to the right edge; in
                // search the control's weight does the same job.
                if (!searchActiveState.value) {
                    Spacer(modifier = Modifier.weight(1f))
                }
                Spacer(modifier = Modifier.width(16.dp))
                // The clock shows whatever string clockTextState holds; nothing here formats or
                // updates it.
                Text(
                    text = clockTextState.value,
                    color = AxisColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisDisplayFontFamily
                )
            }
            // The gap under the header is 3dp in search and 1dp over the grid, matching the
            // tighter non-search padding above.
            Spacer(
                modifier = Modifier.height(
                    if (searchActiveState.value) 3.dp else 1.dp
                )
            )
            // The same branch condition as the header decides whether the results panel or the
            // channel grid fills the rest of the area, so the two never show together.
            if (searchActiveState.value) {
                AxisSearchResultsPanel(
                    searchQueryState.value,
                    searchLoadingState.value,
                    searchResults,
                    searchSelectionState.intValue,
                    searchSubmittedState.value,
                    searchResultsFocusedState.value,
                    expandedGroups,
                    focusedGroupKey,
                    selectedSearchKindState.value,
                    searchResultsReady,
                    searchMessage
                )
            } else {
                // BoxWithConstraints is passed as the last argument (this) so the grid composable
                // can read the available width and height of this area.
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    guideCategoryBoxContent(
                        categoryName = sectionLabel,
                        channelsState = guideRowFocusState,
                        filterText = focusedGroupKey,
                        startSeconds = slotTimeSeconds,
                        emptyMessage = providerName.takeIf { it.isNotBlank() },
                        listState = guideListState,
                        focusedIndexState = focusedRowState,
                        pinnedIds = expandedGroups,
                        selectedState = moveModeState,
                        numbers = groupedChannels,
                        progress = epgSnapshots,
                        liveIds = reminderIds,
                        epgTitles = groupLabels
                    )
                }
            }
        }
        // The service drawer takes precedence; the navigation drawer shows only when the service
        // drawer is closed.
        if (serviceDrawerOpen) {
            GuideServiceDrawer(servicesByName, railEntry, serviceName)
        } else if (navigationDrawerOpen) {
            GuideNavigationDrawer(drawerCategories, categoryCounts, categoryTitle, selectedCategoryIndex, sectionLabel)
        }
        // The overlay appears only while favoriteConfirmationState holds a channel and lineup
        // pair. Being declared last, it draws over both drawers.
        favoriteConfirmationState.value?.let { (confirmedChannel, lineup) ->
            DeferGuideLineupNotice()
            // The lineup's entry for the channel comes from snaps keyed by channel id and is null
            // when the lineup has none, and the slot comes from favoriteSlotState.
            LiveFavoriteConfirmation(
                confirmedChannel.displayName,
                true,
                lineup.snaps[confirmedChannel.id.value],
                favoriteSlotState.intValue,
                contentAlignment = GuideLayoutMetrics.CONFIRMATION_ALIGNMENT
            )
        }
    }
}

/*
 * Connects the guide screen's state holders and its GuideDrawerNavigation instance to
 * GuideCategorySurface. GuideScreenContent reads the current state values during composition and
 * wraps the top-level helpers in remembered lambdas, which the surface calls on user input. Those
 * helpers change the selection, focus, grid index, menu flag and counters through the shared
 * states and the navigation object. They report guide moves through onGuidePosition. Back handling
 * branches on the navigation level, and rail activation branches on the focused rail entry.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.update.UpdateBannerAccess

/**
 * Reading a state's value inside a composable subscribes that composable to it, so the reads at
 * the top of GuideScreenContent cause recomposition when these values change.
 */
private fun readUpdateTick(state: MutableIntState): Int = state.intValue

private fun readSelectedCategory(state: MutableState<String>): String = state.value

private fun readFocusIndex(state: MutableIntState): Int = state.intValue

private fun readGridIndex(state: MutableIntState): Int = state.intValue

private fun readSearchCount(state: MutableIntState): Int = state.intValue

private fun readRailScroll(state: MutableIntState): Int = state.intValue

private fun readMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeUpdateTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeSelectedCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeFocusIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeGridIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeSearchCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeRailScroll(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Prepares focus for the level being left, then asks navigation to step back; when back() returns
 * false the screen exits through onExit instead.
 */
internal fun navigateBack(
    navigation: GuideDrawerNavigation,
    categories: List<String>,
    lastCategoryIndex: Int,
    railItems: List<String>,
    railFocus: String,
    onExit: () -> Unit,
    selectedCategoryState: MutableState<String>,
    gridIndexState: MutableIntState,
    focusIndexState: MutableIntState,
) {
    when (navigation.level) {
        GuideDrawerNavigation.Level.GRID -> {
            // Prefer the selected category's position, otherwise keep the last grid row in range.
            val safeIndex = categories.indexOf(readSelectedCategory(selectedCategoryState))
                .takeIf { it >= 0 } ?: readGridIndex(gridIndexState).coerceIn(0, lastCategoryIndex)
            // With categories News, Sports and Kids and a selection of Movies, indexOf gives -1,
            // so a stored grid index of 7 is clamped into 0..2 and both focus and grid index
            // become 2.
            writeFocusIndex(focusIndexState, safeIndex)
            writeGridIndex(gridIndexState, safeIndex)
        }

        // On the categories level the rail focus is kept against railFocus before stepping back;
        // the services level steps back with no preparation.
        GuideDrawerNavigation.Level.CATEGORIES -> navigation.retainRailFocus(railItems, railFocus)
        GuideDrawerNavigation.Level.SERVICES -> Unit
    }
    if (!navigation.back()) {
        onExit()
    }
}

/**
 * Moves the guide to a category with no channel. An index outside categories, the anchor category
 * or the already selected category changes nothing, so repeated focus on the same entry sends only
 * one GuidePosition.
 */
private fun previewDrawerCategory(
    categories: List<String>,
    anchorCategory: String,
    onGuidePosition: (LiveTvNavigation.GuidePosition) -> Unit,
    selectedCategoryState: MutableState<String>,
    index: Int,
) {
    val category = categories.getOrNull(index) ?: return
    if (category == anchorCategory || category == readSelectedCategory(selectedCategoryState)) return
    writeSelectedCategory(selectedCategoryState, category)
    onGuidePosition(LiveTvNavigation.GuidePosition(category = category, focusedChannelId = null))
}

internal fun applyDrawerSelection(
    categories: List<String>,
    anchorCategory: String,
    onClose: () -> Unit,
    navigation: GuideDrawerNavigation,
    focusIndexState: MutableIntState,
    selectedCategoryState: MutableState<String>,
    menuOpenState: MutableState<Boolean>,
    onGuidePosition: (LiveTvNavigation.GuidePosition) -> Unit,
    keepMenuOpen: Boolean,
) {
    // Uses the category under drawer focus, falling back to the current selection when the focus
    // index is outside the list.
    val targetCategory = readFocusIndex(focusIndexState)
        .takeIf { it in categories.indices }
        ?.let { categories[it] }
        ?: readSelectedCategory(selectedCategoryState)
    // Choosing the anchor category only writes the menu flag and closes; it never previews or
    // switches navigation to the grid.
    if (targetCategory == anchorCategory) {
        writeMenuOpen(menuOpenState, keepMenuOpen)
        onClose()
        return
    }
    writeMenuOpen(menuOpenState, keepMenuOpen)
    // The preview reads the focus index again, so an out-of-range index previews nothing while the
    // grid is still shown; focus 5 with three categories and Sports selected keeps Sports and
    // calls showGrid.
    previewDrawerCategory(
        categories,
        anchorCategory,
        onGuidePosition,
        selectedCategoryState,
        readFocusIndex(focusIndexState),
    )
    navigation.showGrid()
}

@Composable
internal fun GuideScreenContent(
    compact: Boolean,
    channels: List<AxisChannel>,
    visibleChannels: List<AxisChannel>,
    title: String,
    selectedChannel: AxisChannel?,
    initialIndex: Int,
    pageCategory: String,
    selectedCategoryState: MutableState<String>,
    onGuidePosition: (LiveTvNavigation.GuidePosition) -> Unit,
    searchQuery: String,
    maintenance: String,
    channelNames: Map<String, String>,
    lineup: SavedFavoriteLineup,
    favoriteIds: Set<String>,
    channelLogos: Map<String, Int>,
    channelBadges: Map<String, Int>,
    updateBannerBase: Int,
    menuOpenState: MutableState<Boolean>,
    channelHealth: Map<String, ChannelEpgSnapshot>,
    tileCount: Int,
    searchIndex: AxisSearchIndex,
    onRetry: () -> Boolean,
    loading: Boolean,
    focusedChannelId: String,
    loadingMoreCategories: Set<String>,
    preload: (AxisChannel, ProviderEpgProgram) -> Unit,
    onLoadMore: (List<AxisChannel>) -> Unit,
    onRefresh: () -> Unit,
    onPlay: (String) -> Unit,
    navigation: GuideDrawerNavigation,
    onOpenSearch: () -> Unit,
    linear: Boolean,
    updateAvailable: Boolean,
    serviceNames: Map<String, String>,
    railFocus: String,
    railItems: List<String>,
    onOpenSettings: () -> Unit,
    updateBannerAccess: UpdateBannerAccess,
    lineupNotice: LineupNotice?,
    onServiceToggled: (String, Boolean) -> Unit,
    categories: List<String>,
    focusIndexState: MutableIntState,
    gridIndexState: MutableIntState,
    lastCategoryIndex: Int,
    onClose: () -> Unit,
    renderGroupErrorItemRow: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    renderRowActionsBox: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
    renderLineupNoticeSurface: (String, Int?, (Boolean) -> Unit) -> Unit,
    onChannelClick: (ServiceChannelKey) -> Unit,
    onDismissNotice: () -> Unit,
    onExit: () -> Unit,
    onOpenMenu: () -> Unit,
    updateTickState: MutableIntState,
    searchRequestState: MutableIntState,
    railScrollState: MutableIntState,
    anchorCategory: String,
) {
    // These are snapshots for this composition pass, while the lambdas below read the states again
    // when invoked, so they see changes made after this pass.
    val selectedCategoryName = readSelectedCategory(selectedCategoryState)
    // remember with keys keeps one lambda instance across recompositions and rebuilds it only when
    // a key changes, so the surface receives the same callbacks until their inputs change.
    val notifyChannelChanged = remember(pageCategory, selectedCategoryState, onGuidePosition) {
        { channel: AxisChannel?, channelIndex: Int ->
            onChannelSelected(pageCategory, onGuidePosition, selectedCategoryState, channel, channelIndex)
        }
    }
    val categorySelectable = remember(pageCategory, selectedCategoryState) {
        { isCategorySelected(pageCategory, selectedCategoryState) }
    }
    val menuOpen = readMenuOpen(menuOpenState)
    // Adding the tick to the base changes the key each time an update activation bumps the tick;
    // base 100 and tick 2 give 102.
    val updateBannerKey = updateBannerBase + readUpdateTick(updateTickState)
    val closeMenu = remember(menuOpenState) {
        { writeMenuOpen(menuOpenState, false) }
    }
    val searchRequestCount = readSearchCount(searchRequestState)
    // onRailEntryToggled adds one to this count per search activation; this lambda sets it back to
    // 0.
    val resetSearchRequest = remember { { writeSearchCount(searchRequestState, 0) } }
    val returnFromSearch = remember(navigation) {
        { navigation.returnFromAction(GuideDrawerNavigation.RailEntry.Action.SEARCH) }
    }
    val railScrollRequest = readRailScroll(railScrollState)
    // Negative scroll requests are raised to 0, so -4 is stored as 0 while 3 stays 3.
    val setRailScrollRequest = remember { { value: Int -> writeRailScroll(railScrollState, value.coerceAtLeast(0)) } }
    val focusedRailEntry = navigation.focusedRailEntry
    val focusRailEntry = remember(navigation, railItems) {
        { index: Int -> moveRailFocusTo(navigation, railItems, index) }
    }
    val activateRailEntry = remember(
        navigation,
        menuOpenState,
        onOpenSettings,
        updateBannerAccess,
        railItems,
        railFocus,
        lineupNotice,
        onServiceToggled,
    ) {
        { open: Boolean ->
            onRailEntryToggled(
                navigation, onOpenSettings, updateBannerAccess, lineupNotice, onServiceToggled, menuOpenState,
                searchRequestState, railItems, railFocus, updateTickState, open
            )
        }
    }
    val leaveRailEntries = remember(navigation, railItems, railFocus) {
        { leaveRailFocus(navigation, railItems, railFocus) }
    }
    val showCategories = remember(navigation) { { navigation.showCategories() } }
    val focusedIndex = readFocusIndex(focusIndexState)
    // Clamps the index into the category range, stores it as both focus and grid index, then
    // previews that category. With four categories, -3 becomes 0 and 9 becomes 3. With no
    // categories lastIndex is -1, the upper bound is raised to 0, the index becomes 0, and
    // previewDrawerCategory then ignores it.
    val setGridFocus = remember(categories, anchorCategory, focusIndexState, gridIndexState, selectedCategoryState, onGuidePosition) {
        { index: Int ->
            val bounded = index.coerceIn(0, categories.lastIndex.coerceAtLeast(0))
            writeFocusIndex(focusIndexState, bounded)
            writeGridIndex(gridIndexState, bounded)
            previewDrawerCategory(
                categories,
                anchorCategory,
                onGuidePosition,
                selectedCategoryState,
                bounded,
            )
        }
    }
    val restoreGridSelection = remember(
        categories,
        selectedCategoryState,
        gridIndexState,
        lastCategoryIndex,
        focusIndexState,
        navigation,
    ) {
        {
            restoreRailSelection(
                categories,
                lastCategoryIndex,
                navigation,
                selectedCategoryState,
                gridIndexState,
                focusIndexState,
            )
        }
    }
    val returnToGrid = remember(navigation) { { navigation.showGrid() } }
    // The Boolean sets the menu flag written by applyDrawerSelection, so the surface can apply a
    // category with the menu left open or closed.
    val applySelection = remember(
        categories,
        anchorCategory,
        focusIndexState,
        selectedCategoryState,
        menuOpenState,
        onClose,
        onGuidePosition,
        navigation,
    ) {
        { keepMenuOpen: Boolean ->
            applyDrawerSelection(
                categories,
                anchorCategory,
                onClose,
                navigation,
                focusIndexState,
                selectedCategoryState,
                menuOpenState,
                onGuidePosition,
                keepMenuOpen,
            )
        }
    }
    // Built with railFocus as a key so clicks are passed along with the rail focus current at the
    // last rebuild.
    val channelClickHandler = remember(onChannelClick, railFocus) {
        { clicked: AxisChannel -> notifyChannelClick(onChannelClick, railFocus, clicked) }
    }
    // Rebuilt whenever categories, rail data or onExit change, so back handling always clamps
    // against the current lastCategoryIndex.
    val navigateBackAction = remember(
        navigation,
        categories,
        selectedCategoryState,
        gridIndexState,
        lastCategoryIndex,
        focusIndexState,
        railItems,
        railFocus,
        onExit,
    ) {
        {
            navigateBack(
                navigation,
                categories,
                lastCategoryIndex,
                railItems,
                railFocus,
                onExit,
                selectedCategoryState,
                gridIndexState,
                focusIndexState,
            )
        }
    }
    GuideCategorySurface(compact, channels, visibleChannels, title, selectedChannel, selectedCategoryName, initialIndex, notifyChannelChanged, categorySelectable, searchQuery, maintenance, channelNames, lineup, favoriteIds, channelLogos, channelBadges, menuOpen, updateBannerKey, closeMenu, channelHealth, tileCount, searchIndex, onRetry, loading, focusedChannelId, loadingMoreCategories, preload, onLoadMore, onRefresh, onPlay, searchRequestCount, resetSearchRequest, returnFromSearch, onOpenSearch, railScrollRequest, setRailScrollRequest, linear, updateAvailable, serviceNames, railFocus, focusedRailEntry, focusRailEntry, activateRailEntry, leaveRailEntries, showCategories, categories, focusedIndex, setGridFocus, restoreGridSelection, returnToGrid, applySelection, renderGroupErrorItemRow, renderRowActionsBox, renderLineupNoticeSurface, channelClickHandler, onDismissNotice, navigateBackAction, onOpenSettings, onOpenMenu)
}

/**
 * Reports channel focus only while selectedCategory is the current selection, so a page composed
 * for another category does not move the guide position; the channel id is null when no channel is
 * given.
 */
private fun onChannelSelected(
    selectedCategory: String,
    onGuidePosition: (LiveTvNavigation.GuidePosition) -> Unit,
    selectedCategoryState: MutableState<String>,
    channel: AxisChannel?,
    channelIndex: Int,
) {
    if (selectedCategory != readSelectedCategory(selectedCategoryState)) return
    onGuidePosition(
        LiveTvNavigation.GuidePosition(
            selectedCategory,
            channel?.id,
            channelIndex,
        ),
    )
}

private fun isCategorySelected(category: String, selectedCategoryState: MutableState<String>): Boolean {
    return category == readSelectedCategory(selectedCategoryState)
}

private fun moveRailFocusTo(navigation: GuideDrawerNavigation, railItems: List<String>, index: Int) {
    navigation.moveRailFocus(index, railItems)
}

/**
 * Dispatches activation of the focused rail entry; changed comes from the surface and is forwarded
 * as the menu flag or the open argument, depending on the entry.
 */
private fun onRailEntryToggled(
    navigation: GuideDrawerNavigation,
    onOpenSettings: () -> Unit,
    updateBannerAccess: UpdateBannerAccess,
    lineupNotice: LineupNotice?,
    onServiceToggled: (String, Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    searchRequestCount: MutableIntState,
    railItems: List<String>,
    liveCategory: String,
    updateBannerTick: MutableIntState,
    changed: Boolean,
) {
    when (val focusedRailEntry = navigation.focusedRailEntry) {
        GuideDrawerNavigation.RailEntry.Action.SEARCH -> {
            // Search keeps the menu flag equal to changed and increments the request count, so
            // each activation reads as a new request even if the previous count was never reset.
            writeMenuOpen(menuOpen, changed)
            navigation.openAction(GuideDrawerNavigation.RailEntry.Action.SEARCH)
            writeSearchCount(searchRequestCount, readSearchCount(searchRequestCount) + 1)
        }

        GuideDrawerNavigation.RailEntry.Action.SETTINGS -> {
            // Settings always closes the menu before handing off to onOpenSettings.
            writeMenuOpen(menuOpen, false)
            navigation.openAction(GuideDrawerNavigation.RailEntry.Action.SETTINGS)
            onOpenSettings()
        }

        // The callback given to open clears the update flag, keeps rail focus against liveCategory
        // and bumps the tick, which changes updateBannerKey in GuideScreenContent.
        GuideDrawerNavigation.RailEntry.Action.UPDATE -> updateBannerAccess.open(changed) {
            navigation.updateAvailable = false
            navigation.retainRailFocus(railItems, liveCategory)
            writeUpdateTick(updateBannerTick, readUpdateTick(updateBannerTick) + 1)
        }

        // With no lineup notice, or a notice whose open action is null, activation does nothing.
        GuideDrawerNavigation.RailEntry.Action.LINEUP_REVIEW -> lineupNotice?.open?.invoke(changed)
        is GuideDrawerNavigation.RailEntry.Service -> {
            // Service entries mirror the flag into the menu state, then pass their own id and the
            // flag to onServiceToggled.
            writeMenuOpen(menuOpen, changed)
            onServiceToggled(
                focusedRailEntry.serviceId,
                changed,
            )
        }
        // With no focused rail entry, activation does nothing.
        null -> Unit
    }
}

/**
 * Keeps rail focus against liveCategory before moving left, the same retain step navigateBack
 * performs before leaving the categories level.
 */
private fun leaveRailFocus(navigation: GuideDrawerNavigation, railItems: List<String>, liveCategory: String) {
    navigation.retainRailFocus(railItems, liveCategory)
    navigation.left()
}

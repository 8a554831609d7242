/*
 * Builds the live-TV guide screen. It turns the lineup into a drawer list with favourites first,
 * then the provider categories that really have channels, and an optional Retry entry at the top.
 * It tracks which category is selected and which drawer row is highlighted, and picks the channel
 * that gets focus first. It then hands all of this, plus every callback, to GuideScreenContent.
 * It also declares a footer-action record and the guide's time-slot constants.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.update.LocalUpdateBannerAccess

private const val SEARCH_NAV_ITEM = "Search"
private const val SETTINGS_NAV_ITEM = "Settings"
/**
 * Stateless toward the caller except for retryNonce, the selected category, the drawer highlight
 * and return indexes, and the service focus indexes. All of these live in remember and survive
 * recomposition.
 */
@Composable
internal fun GuideScreen(
    channels: List<AxisChannel>,
    channelsByCategory: Map<String, List<AxisChannel>>,
    drawerNavigation: GuideDrawerNavigation,
    interactionEnabled: Boolean,
    lineupNotice: LineupNotice? = null,
    lineupMenu: LineupNotice? = lineupNotice,
    reviewOpen: Boolean = false,
    ownerServiceId: String,
    playingKey: ServiceChannelKey?,
    serviceNames: Map<String, String>,
    serviceStatus: String?,
    canRetryService: Boolean,
    onBrowseService: (String, Boolean) -> Unit,
    onRetryService: () -> Unit,
    restoredPosition: LiveTvNavigation.GuidePosition?,
    onPositionChanged: (LiveTvNavigation.GuidePosition) -> Unit,
    initialCategory: String,
    providerCategories: List<String>,
    savedFavoriteLineup: SavedFavoriteLineup,
    favoriteChannelIds: Set<String>,
    favoriteChannels: List<AxisChannel>,
    favoriteSlotByChannelId: Map<String, Int>,
    snappedFavoriteSlots: Map<String, Int?>,
    consumeInitialOkUp: Boolean,
    focusRestoreNonce: Int,
    epgByChannelId: Map<String, ChannelEpgSnapshot>,
    epgRevision: Int,
    searchIndex: AxisSearchIndex,
    isDataOwnerCurrent: () -> Boolean,
    searchEpgIndexing: Boolean,
    searchEpgStatus: String?,
    reminderProgramIds: Set<String>,
    onToggleProgramReminder: (AxisChannel, ProviderEpgProgram) -> Unit,
    onEpgWindowChanged: (List<AxisChannel>) -> Unit,
    onSearchActivated: () -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    onToggleFavorite: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
    onFavoriteOrderChanged: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
    onFavoriteSnapChanged: (String, Int?, (Boolean) -> Unit) -> Unit,
    onPreviewTune: (ServiceChannelKey) -> Unit,
    onEnterFullscreen: () -> Unit,
    onExitGuide: () -> Unit,
    onOpenSettings: () -> Unit,
    onChangeProvider: () -> Unit,
    onSearchDismissed: () -> Unit = {}
) {
    val banner = LocalUpdateBannerAccess.current
    // Goes up by one on every Retry click and is passed to the scaffold, so each retry is a new
    // value even when nothing else changes.
    var retryNonce by remember { mutableIntStateOf(0) }
    // The drawer mirrors the update banner and the lineup menu on every composition.
    drawerNavigation.updateAvailable = banner.visible
    drawerNavigation.lineupReviewAvailable = lineupMenu != null
    // Counts as playing only when the playing key belongs to the service that owns this guide.
    // Otherwise it is empty.
    val playingChannelId = playingKey?.takeIf { it.serviceId == ownerServiceId }?.channelId?.value.orEmpty()
    // The position handed in on the first composition is kept for the lifetime of the guide.
    val savedGuidePosition = remember { restoredPosition }
    // The retry action shares the drawer list, and its lazy-item keys, with category names, so it
    // must never equal a category. drawerActionLabels gives it a readable label.
    val retry = "\u0000retry"
    val drawerActionLabels = mapOf(retry to "Retry TV Service")
    val serviceLabel = serviceNames[ownerServiceId] ?: ""
    // The order of serviceNames' keys fixes the service indexes used by focusedServiceIndex and
    // savedFocusedServiceIndex.
    val serviceIds = serviceNames.keys.toList()

    // Restarts whenever the service list, banner visibility or lineup-menu presence changes, since
    // each of these changes what the rail holds.
    LaunchedEffect(serviceIds, banner.visible, lineupMenu != null) { drawerNavigation.retainRailFocus(serviceIds, ownerServiceId) }
    val availableCategories = remember(channelsByCategory) { channelsByCategory.keys.filter { !it.isBlank() }.toSet() }
    // Keeps the provider's order, drops categories with no channel list, and removes repeats. For
    // example, [News, Sports, News, Kids] with keys {Sports, News} gives [News, Sports].
    val providerGuideCategories = remember(providerCategories, availableCategories) { providerCategories.filter { it in availableCategories }.distinct() }
    val categories = remember(providerGuideCategories) { listOf(AXIS_FAVORITES_CATEGORY) + providerGuideCategories }
    // Retry, when offered, is prepended, which shifts every category index by one. For example,
    // favourites then sits at index 1, not 0.
    val drawerItems = remember(categories, canRetryService) {
        (if (canRetryService) listOf(retry) else emptyList()) + categories
    }
    // Upper bound for clamping the highlighted drawer row.
    val lastCategoryIndex = drawerItems.lastIndex.coerceAtLeast(0)
    // Re-initialised when initialCategory changes. A value not among categories falls back to
    // favourites.
    val selectedCategoryState = remember(initialCategory) { mutableStateOf(initialCategory.takeIf { it in categories } ?: AXIS_FAVORITES_CATEGORY) }
    var selectedCategory by selectedCategoryState
    val categoriesOpen = drawerNavigation.level == GuideDrawerNavigation.Level.CATEGORIES
    val servicesOpen = drawerNavigation.level == GuideDrawerNavigation.Level.SERVICES
    // Both indexes restart at the selected category's row whenever the selection or the drawer
    // items change. indexOf gives -1 for a missing item, which becomes 0.
    val drawerCategoryIndexState = remember(selectedCategory, drawerItems) { mutableIntStateOf(drawerItems.indexOf(selectedCategory).coerceAtLeast(0)) }
    var drawerCategoryIndex by drawerCategoryIndexState
    val drawerReturnIndexState = remember(selectedCategory, drawerItems) { mutableIntStateOf(drawerItems.indexOf(selectedCategory).coerceAtLeast(0)) }
    var drawerReturnIndex by drawerReturnIndexState
    // Held as state objects so the drawer can read and write them directly. They keep their values
    // for the whole guide.
    val focusedServiceIndex = remember { mutableIntStateOf(0) }
    val savedFocusedServiceIndex = remember { mutableIntStateOf(0) }
    // A category that disappeared from the lineup falls back to the favourites row.
    LaunchedEffect(categories, selectedCategory) {
        // Runs after composition, once the category list no longer holds the selection, and points
        // both drawer indexes at favourites.
        if (selectedCategory !in categories) {
            selectedCategory = AXIS_FAVORITES_CATEGORY
            drawerCategoryIndex = drawerItems.indexOf(AXIS_FAVORITES_CATEGORY).coerceAtLeast(0)
            drawerReturnIndex = drawerCategoryIndex
        }
    }
    // Searches every channel, not just the selected category, so the playing channel is known
    // while browsing elsewhere.
    val playingChannel = remember(channels, playingChannelId) { channels.firstOrNull { it.id.value == playingChannelId } }
    // Favourites use the ordered favoriteChannels list. Any other category reads its channel list,
    // empty when absent.
    val selectedChannels = if (selectedCategory == AXIS_FAVORITES_CATEGORY) favoriteChannels else channelsByCategory[selectedCategory].orEmpty()
    val categoryPlayingChannelIndex = selectedChannels.indexOfFirst { it.id.value == playingChannelId }
    // The saved position counts only when its category matches the current one; otherwise this is
    // -1.
    val selectedRestoredChannelIndex = savedGuidePosition?.takeIf { selectedCategory == it.category }?.let { position -> selectedChannels.indexOfFirst { it.id == position.focusedChannelId } } ?: -1
    // Order of preference: restored channel, then playing channel, then the first row. For
    // example, restored -1 and playing 4 gives 4.
    val selectedInitialChannelIndex = selectedRestoredChannelIndex.takeIf { it >= 0 } ?: categoryPlayingChannelIndex.takeIf { it >= 0 } ?: 0
    // Reset whenever consumeInitialOkUp changes. It is passed as a MutableState so the scaffold
    // can clear it.
    val pendingInitialOkUp = remember(consumeInitialOkUp) { mutableStateOf(consumeInitialOkUp) }
    val shownCategory = selectedCategory
    // Snapped slots without a number are left out of the map the surface reads.
    val snappedSlots = remember(snappedFavoriteSlots) { snappedFavoriteSlots.mapNotNull { (id, slot) -> slot?.let { id to it } }.toMap() }
    // Bumped by update activations, search requests from the rail, and the grid's time offset in
    // half-hour slots; all three are kept for the guide's lifetime.
    val updateTick = remember { mutableIntStateOf(0) }
    val searchRequests = remember { mutableIntStateOf(0) }
    val timeOffsetSlots = remember { mutableIntStateOf(0) }
    GuideNoticeHost(lineupNotice, lineupMenu?.entry, reviewOpen, servicesOpen) {
    // The service status shows as a notice only while the drawer is at the category level and the
    // status is not blank.
    GuideScreenContent(
        compact = interactionEnabled,
        channels = channels,
        visibleChannels = selectedChannels,
        title = playingChannelId,
        selectedChannel = playingChannel,
        initialIndex = selectedInitialChannelIndex,
        pageCategory = shownCategory,
        selectedCategoryState = selectedCategoryState,
        onGuidePosition = onPositionChanged,
        searchQuery = if (!serviceStatus.isNullOrBlank() && categoriesOpen) serviceStatus else "",
        maintenance = serviceLabel,
        channelNames = drawerActionLabels,
        lineup = savedFavoriteLineup,
        favoriteIds = favoriteChannelIds,
        channelLogos = favoriteSlotByChannelId,
        channelBadges = snappedSlots,
        updateBannerBase = focusRestoreNonce,
        menuOpenState = pendingInitialOkUp,
        channelHealth = epgByChannelId,
        tileCount = epgRevision,
        searchIndex = searchIndex,
        onRetry = isDataOwnerCurrent,
        loading = searchEpgIndexing,
        focusedChannelId = searchEpgStatus.orEmpty(),
        loadingMoreCategories = reminderProgramIds,
        preload = onToggleProgramReminder,
        onLoadMore = onEpgWindowChanged,
        onRefresh = onSearchActivated,
        onPlay = onSearchQueryChanged,
        navigation = drawerNavigation,
        onOpenSearch = onSearchDismissed,
        linear = categoriesOpen,
        updateAvailable = servicesOpen,
        serviceNames = serviceNames,
        railFocus = ownerServiceId,
        railItems = serviceIds,
        onOpenSettings = onOpenSettings,
        updateBannerAccess = banner,
        lineupNotice = lineupMenu,
        onServiceToggled = { serviceId, open -> onBrowseService(serviceId, open); selectedCategory = AXIS_FAVORITES_CATEGORY },
        categories = drawerItems,
        focusIndexState = drawerCategoryIndexState,
        gridIndexState = drawerReturnIndexState,
        lastCategoryIndex = lastCategoryIndex,
        // Retry bumps the nonce before calling onRetryService.
        onClose = { retryNonce++; onRetryService() },
        renderGroupErrorItemRow = onToggleFavorite,
        renderRowActionsBox = onFavoriteOrderChanged,
        renderLineupNoticeSurface = onFavoriteSnapChanged,
        onChannelClick = onPreviewTune,
        onDismissNotice = onEnterFullscreen,
        onExit = onExitGuide,
        onOpenMenu = onChangeProvider,
        updateTickState = updateTick,
        searchRequestState = searchRequests,
        railScrollState = timeOffsetSlots,
        anchorCategory = retry,
    )
}

}

/**
 * One footer action. The value fields give it a text value that is edited through onValueChanged.
 * contentKey defaults to label, so two actions with the same label share a key unless one is
 * given.
 */
data class LineupFooterAction(
    val label: String,
    val onSelected: () -> Unit,
    val value: String = "",
    val onValueChanged: (String) -> Unit = {},
    val valueFieldKey: String? = null,
    val valuePasteMenuEnabled: Boolean = true,
    val confirmLabel: String? = null,
    val enabled: Boolean = true,
    val contentKey: String = label,
    val dangerous: Boolean = false,
    val onFocused: ((Boolean) -> Unit)? = null
)

private const val SLOT_MINUTES = 30
private const val VISIBLE_TIME_SLOTS = 3
/**
 * 30 × 60 gives 1800 seconds. The L suffix makes it a Long, so arithmetic with it is done in Long.
 */
private const val SLOT_SECONDS = SLOT_MINUTES * 60L

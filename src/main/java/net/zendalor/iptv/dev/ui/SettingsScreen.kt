/*
 * Renders the TV Settings screen: a left rail of sections, a detail pane for the chosen section,
 * and modal overlays stacked on top for picking, editing, adding, reconnecting and removing TV
 * services, for backups and for managing categories. All interaction state lives in remembered
 * Compose state inside SettingsScreen. Overlays receive that state as plain parameters, while the
 * caller's callbacks do the real work and report back through completion lambdas. Those results
 * are applied only while the screen is still composed. Back presses go through closeOrStepBack,
 * which removes one layer at a time in a fixed priority order before leaving. While a lineup sync
 * target matches the selected service, LineupSyncSettings replaces the whole screen.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.R
import net.zendalor.iptv.dev.account.AccountEntryKeyGate
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.TvServiceLoginIdentity
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.resolveProviderCategoryOrder
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.update.LocalUpdateBannerAccess

/**
 * In the category manager the action rows come before the categories. Indices 0 to 2 are the three
 * actions named by the constants below, and the category at index i is categoryDisplayOrder[i -
 * 3]. With five categories the valid indices are 0..7.
 */
internal const val CATEGORY_MANAGER_ACTION_COUNT = 3
internal const val CATEGORY_MANAGER_ALPHA_ORDER = 1
/**
 * An OK press on a category row must stay armed this long before it counts as a hold that starts
 * batch hiding.
 */
private const val CATEGORY_MANAGER_LONG_OK_MS = 600L
internal const val CATEGORY_MANAGER_PROVIDER_ORDER = 0
internal const val CATEGORY_MANAGER_RESTORE_DEFAULTS = 2
internal const val CATEGORY_MANAGER_VISIBLE_ROWS = 9

/**
 * Builds the screen from caller-owned data (service records, the default, startup, playing and
 * guide-owner ids, category lists and personalization) and callbacks that carry out each
 * operation. Asynchronous callbacks take a completion lambda, and results that arrive after the
 * screen leaves composition are dropped. When lineupSync is null, no lineup sync screen can open
 * and the lineup status text is null. When operationScope is null, a scope tied to this
 * composition is used instead.
 */
@Composable
fun SettingsScreen(
    player: Player,
    axisLocalStreams: Int,
    currentChannel: AxisChannel,
    tvServices: List<TvServiceRecord>,
    defaultTvServiceId: String?,
    guideOwnerServiceId: String,
    startupTvServiceId: String,
    playingTvServiceId: String?,
    connectedTvServiceIds: Set<String>,
    onMakeDefaultTvService: (String, (Boolean) -> Unit) -> Unit,
    onRefreshTvService: (String, () -> Unit) -> Unit,
    providerCategories: List<String>,
    categoryPersonalization: CategoryPersonalization,
    onBack: () -> Unit,
    onSetCategoryHidden: (String, Boolean) -> Unit,
    onSetCategoriesHidden: (Set<String>, Boolean) -> Unit,
    onSetCategoryCustomOrder: (
        List<String>,
        CategoryPersonalization,
        (Boolean) -> Unit,
    ) -> Unit,
    onSetCategorySortMode: (CategorySortMode) -> Unit,
    onRestoreCategoryDefaults: (
        CategoryPersonalization,
        (Boolean) -> Unit,
    ) -> Unit,
    onCreateBackup: (Uri, (Boolean, String) -> Unit) -> Unit,
    onRestoreBackup: (Uri, (Boolean, String) -> Unit) -> Unit,
    tvServiceLoginIdentities: Map<String, TvServiceLoginIdentity>,
    onEditTvService: (String, String, String, String, String, (Boolean, String) -> Unit) -> Unit,
    onAddTvService: (String, ProviderCredentials, (TvServiceRecord?, String?) -> Unit) -> Unit,
    onReconnectTvService: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onRemoveTvService: (String, (Boolean, String?) -> Unit) -> Unit,
    onSavedServicesRestored: () -> Unit,
    lineupSync: LineupSyncSettingsAccess? = null,
    operationScope: CoroutineScope? = null,
) {
    val updateBannerAccess = LocalUpdateBannerAccess.current
    // The Update section is listed only while the update banner is visible.
    val sections = SettingsSection.entries.filter {
        it != SettingsSection.UPDATE || updateBannerAccess.visible
    }
    // An index into the filtered sections list, not into SettingsSection.entries.
    val selectedIndexState = remember { mutableIntStateOf(0) }
    var selectedIndex by selectedIndexState
    // When the Update section disappears the list shrinks by one, so the index is clamped to the
    // new last entry. The lookup further down clamps as well, which covers the frame before this
    // effect runs.
    LaunchedEffect(sections.size) {
        selectedIndex = selectedIndex.coerceAtMost(sections.lastIndex)
    }
    // Harmless when Settings is opened without an account client.
    val connectionRevision =
        lineupSync?.accountClient?.connectionRevision?.collectAsState()?.value
    // Keyed on lineupSync and connectionRevision, so a change to either one discards any open
    // lineup sync target.
    val lineupSyncTargetState = remember(lineupSync, connectionRevision) {
        mutableStateOf<LocalLineupService?>(null)
    }
    var lineupSyncTarget by lineupSyncTargetState
    val accountEntryKeyGate = remember { AccountEntryKeyGate() }
    // These are the focus layers beyond the rail: the service list, the service actions and the
    // inline pane. closeOrStepBack clears them in the reverse order.
    val serviceListFocusedState = remember { mutableStateOf(false) }
    var serviceListFocused by serviceListFocusedState
    val serviceMenuOpenState = remember { mutableStateOf(false) }
    var serviceMenuOpen by serviceMenuOpenState
    val servicePickerOpenState = remember { mutableStateOf(false) }
    var servicePickerOpen by servicePickerOpenState
    val servicePickerIndexState = remember { mutableIntStateOf(0) }
    var servicePickerIndex by servicePickerIndexState
    val serviceActionsFocusedState = remember { mutableStateOf(false) }
    var serviceActionsFocused by serviceActionsFocusedState
    val selectedServiceIdState = remember { mutableStateOf<String?>(null) }
    var selectedServiceId by selectedServiceIdState
    // State shared by the detail pane's service actions. refreshingServiceId marks the one service
    // whose refresh is running.
    val serviceActionBusyState = remember { mutableStateOf(false) }
    var serviceActionBusy by serviceActionBusyState
    val serviceActionNoticeState = remember { mutableStateOf<String?>(null) }
    var serviceActionNotice by serviceActionNoticeState
    val refreshingServiceIdState = remember { mutableStateOf<String?>(null) }
    var refreshingServiceId by refreshingServiceIdState
    // Each dialog has an open, busy and error trio. While busy is true, neither Back nor the
    // dialog's own dismiss can close it.
    val editOpenState = remember { mutableStateOf(false) }
    var editOpen by editOpenState
    val editBusyState = remember { mutableStateOf(false) }
    var editBusy by editBusyState
    val editErrorState = remember { mutableStateOf<String?>(null) }
    var editError by editErrorState
    val removeOpenState = remember { mutableStateOf(false) }
    var removeOpen by removeOpenState
    val removeIndexState = remember { mutableIntStateOf(0) }
    var removeIndex by removeIndexState
    val removeBusyState = remember { mutableStateOf(false) }
    var removeBusy by removeBusyState
    val removeErrorState = remember { mutableStateOf<String?>(null) }
    var removeError by removeErrorState
    val addOpenState = remember { mutableStateOf(false) }
    var addOpen by addOpenState
    val addBusyState = remember { mutableStateOf(false) }
    var addBusy by addBusyState
    val addErrorState = remember { mutableStateOf<String?>(null) }
    var addError by addErrorState
    val reconnectOpenState = remember { mutableStateOf(false) }
    var reconnectOpen by reconnectOpenState
    val reconnectBusyState = remember { mutableStateOf(false) }
    var reconnectBusy by reconnectBusyState
    val reconnectErrorState = remember { mutableStateOf<String?>(null) }
    var reconnectError by reconnectErrorState
    val categoryManagerOpenState = remember { mutableStateOf(false) }
    var categoryManagerOpen by categoryManagerOpenState
    val categoryManagerIndexState = remember { mutableIntStateOf(0) }
    var categoryManagerIndex by categoryManagerIndexState
    // Snapshot of the personalization a category edit started from. It is keyed on
    // guideOwnerServiceId, so switching the guide owner resets it to null.
    val categoryEditBasisState = remember(guideOwnerServiceId) {
        mutableStateOf<CategoryPersonalization?>(null)
    }
    var categoryEditBasis by categoryEditBasisState
    // In move mode the manager shows and edits categoryMoveDraft instead of the resolved order.
    val categoryMoveModeState = remember { mutableStateOf(false) }
    var categoryMoveMode by categoryMoveModeState
    val categoryMoveDraftState = remember { mutableStateOf<List<String>>(emptyList()) }
    var categoryMoveDraft by categoryMoveDraftState
    val categoryResetConfirmOpenState = remember { mutableStateOf(false) }
    var categoryResetConfirmOpen by categoryResetConfirmOpenState
    val resetConfirmIndexState = remember { mutableIntStateOf(0) }
    var resetConfirmIndex by resetConfirmIndexState
    val categoryBatchHideModeState = remember { mutableStateOf(false) }
    var categoryBatchHideMode by categoryBatchHideModeState
    val categoryBatchSelectionState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var categoryBatchSelection by categoryBatchSelectionState
    val hideConfirmOpenState = remember { mutableStateOf(false) }
    var hideConfirmOpen by hideConfirmOpenState
    val hideConfirmIndexState = remember { mutableIntStateOf(0) }
    var hideConfirmIndex by hideConfirmIndexState
    // Tracks a pending OK press on a manager row for long-press detection: whether it is armed,
    // which row it hit, and whether the hold already fired.
    val categoryOkPressArmedState = remember { mutableStateOf(false) }
    var categoryOkPressArmed by categoryOkPressArmedState
    val categoryOkPressIndexState = remember { mutableIntStateOf(-1) }
    var categoryOkPressIndex by categoryOkPressIndexState
    val categoryOkLongTriggeredState = remember { mutableStateOf(false) }
    var categoryOkLongTriggered by categoryOkLongTriggeredState
    val categoryNoticeState = remember { mutableStateOf<String?>(null) }
    var categoryNotice by categoryNoticeState
    val inlinePaneFocusedState = remember { mutableStateOf(false) }
    var inlinePaneFocused by inlinePaneFocusedState
    val backupOverlayOpenState = remember { mutableStateOf(false) }
    var backupOverlayOpen by backupOverlayOpenState

    val guideService = resolveGuideTvService(tvServices, guideOwnerServiceId, defaultTvServiceId)
    // Falls back to the guide service when nothing is selected yet, or when the selected id is no
    // longer among tvServices, for example after a removal.
    val selectedService = tvServices.firstOrNull { it.serviceId == selectedServiceId } ?: guideService
    // indexOfFirst gives -1 when the service is absent from tvServices, and that is coerced to 0.
    val selectedServiceIndex =
        tvServices.indexOfFirst { it.serviceId == selectedService.serviceId }.coerceAtLeast(0)
    val selectedConnected = connectedTvServiceIds.contains(selectedService.serviceId)
    val selectedIsDefault = selectedService.serviceId == defaultTvServiceId
    // Only a service that is neither the current default nor the startup service can be made
    // default.
    val canMakeDefault = !selectedIsDefault && selectedService.serviceId != startupTvServiceId
    val selectedIsPlaying = selectedService.serviceId == playingTvServiceId
    // Null when lineup sync is unavailable or this service does not resolve to a lineup service.
    val lineupService = lineupSync?.resolveService?.invoke(selectedService.serviceId)
    val lineupStatus: LineupSyncStatus? = if (lineupSync != null && lineupService != null) {
        // The flow is remembered per coordinator and service, so recomposition does not restart
        // collection. The status stays null until the first emission.
        val statusFlow = remember(lineupSync.coordinator, lineupService) {
            lineupSync.coordinator.status(lineupService)
        }
        val status: LineupSyncStatus? by statusFlow.collectAsState(initial = null)
        status
    } else {
        null
    }

    // The available actions depend on whether the selected service is connected and whether lineup
    // sync exists. The current action choice is remembered against that order.
    val actionOrder = tvServiceActionOrder(selectedConnected, lineupSync != null)
    val serviceActionSelectionState = rememberTvServiceActionSelection(actionOrder)
    var serviceActionSelection by serviceActionSelectionState

    // Recomputed only when the provider list or the personalization changes.
    val resolvedCategoryOrder = remember(providerCategories, categoryPersonalization) {
        resolveProviderCategoryOrder(providerCategories, categoryPersonalization)
    }
    // The visible and hidden lists split the resolved order and keep its sequence. For example,
    // with the order [News, Sports, Kids] and Sports hidden, visible is [News, Kids], hidden is
    // [Sports], and the normal display is [News, Kids, Sports].
    val visibleCategories = remember(resolvedCategoryOrder, categoryPersonalization.hiddenCategories) {
        resolvedCategoryOrder.filter { it !in categoryPersonalization.hiddenCategories }
    }
    val hiddenCategoryList = remember(resolvedCategoryOrder, categoryPersonalization.hiddenCategories) {
        resolvedCategoryOrder.filter { it in categoryPersonalization.hiddenCategories }
    }
    // Move mode shows the draft being rearranged. Batch hiding shows only visible categories,
    // since those are the only ones that can be chosen. Otherwise hidden categories follow the
    // visible ones.
    val categoryDisplayOrder = if (categoryMoveMode) {
        categoryMoveDraft
    } else if (categoryBatchHideMode) {
        visibleCategories
    } else {
        visibleCategories + hiddenCategoryList
    }
    // A service without a saved login shows empty fields and no saved password.
    val selectedIdentity = tvServiceLoginIdentities[selectedService.serviceId]
        ?: TvServiceLoginIdentity("", "", false)

    val focusRequester = remember { FocusRequester() }
    // Late results from service callbacks are ignored once Settings has left composition.
    val settingsScreenActiveState = remember { mutableStateOf(true) }
    var settingsScreenActive by settingsScreenActiveState
    DisposableEffect(Unit) {
        onDispose { settingsScreenActive = false }
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Read once immediately, and again whenever the player, channel or stream count changes. The
    // polling effect further down keeps it current between those changes.
    var playbackDiagnostics by remember(player, currentChannel.id, axisLocalStreams) {
        mutableStateOf(readPlaybackDiagnostics(player, currentChannel, axisLocalStreams))
    }
    // Clamped here too, so a shrunken sections list cannot index out of range before the effect
    // above runs.
    val section = sections[selectedIndex.coerceAtMost(sections.lastIndex)]
    // Account services are built only in the Account section, with a production account client and
    // a non-null, even connectionRevision. In every other case the list is empty, which also turns
    // the account-service selection callback below into a no-op.
    val accountServices = if (
        section == SettingsSection.ACCOUNT &&
        lineupSync != null &&
        lineupSync.accountClient?.environment == AccountEnvironment.PRODUCTION &&
        connectionRevision != null &&
        connectionRevision % 2L == 0L
    ) {
        remember(lineupSync, connectionRevision, tvServices, connectedTvServiceIds, tvServiceLoginIdentities) {
            accountLineupServices(tvServices, connectedTvServiceIds, lineupSync.resolveService)
        }
    } else {
        emptyList()
    }
    // Each section change gets a new gate.
    val sectionEntryKeyGate = remember(section) { AccountEntryKeyGate() }

    // Keeps the picker cursor inside the list. With no services, lastIndex is -1, which is raised
    // to 0, so the range becomes 0..0.
    LaunchedEffect(tvServices.size) {
        servicePickerIndex = servicePickerIndex.coerceIn(0, tvServices.lastIndex.coerceAtLeast(0))
    }
    // A category edit in progress is dropped when the categories change underneath it.
    LaunchedEffect(guideOwnerServiceId, categoryPersonalization) {
        // The check compares against the snapshot taken when the edit began. A null snapshot after
        // a guide-owner switch also counts as changed, so the draft is discarded rather than saved
        // over different data.
        if ((categoryMoveMode || categoryResetConfirmOpen) && categoryEditBasis != categoryPersonalization) {
            categoryMoveMode = false
            categoryMoveDraft = emptyList()
            categoryResetConfirmOpen = false
            categoryNotice = "CATEGORIES CHANGED \u00b7 REVIEW AGAIN"
        }
    }
    LaunchedEffect(categoryManagerOpen, categoryDisplayOrder.size) {
        if (categoryManagerOpen) {
            // The highest index is the last category row, and never less than the last action row.
            // With four categories the range is 0..6. With none it is 0..2, so the actions stay
            // reachable.
            val maxIndex = (categoryDisplayOrder.size + CATEGORY_MANAGER_ACTION_COUNT - 1)
                .coerceAtLeast(CATEGORY_MANAGER_ACTION_COUNT - 1)
            categoryManagerIndex = categoryManagerIndex.coerceIn(0, maxIndex)
        }
    }
    // Holding OK on a visible category starts batch hiding with that category selected.
    LaunchedEffect(
        categoryOkPressArmed,
        categoryOkPressIndex,
        categoryManagerOpen,
        categoryMoveMode,
        categoryBatchHideMode,
    ) {
        // A hold only counts on a category row (index 3 or more), with the manager open and no
        // move or batch-hide mode active.
        if (!categoryOkPressArmed || !categoryManagerOpen || categoryMoveMode || categoryBatchHideMode ||
            categoryOkPressIndex < CATEGORY_MANAGER_ACTION_COUNT
        ) {
            return@LaunchedEffect
        }
        // Any change to the keys, such as OK being released and disarmed, cancels this wait and
        // restarts the effect, which then returns early. A release before 600 ms therefore never
        // reaches the code below.
        delay(CATEGORY_MANAGER_LONG_OK_MS)
        // The state is checked again after the delay, because it may have changed without
        // restarting the effect.
        if (categoryOkPressArmed && categoryManagerOpen && !categoryMoveMode && !categoryBatchHideMode) {
            // The row index is mapped back to a category by skipping the action rows. Index 4
            // gives categoryDisplayOrder[1]. An index past the end gives null.
            val category = categoryDisplayOrder.getOrNull(categoryOkPressIndex - CATEGORY_MANAGER_ACTION_COUNT)
            // Marked whenever the hold completes, whatever the category turns out to be.
            categoryOkLongTriggered = true
            if (category != null && category !in categoryPersonalization.hiddenCategories) {
                categoryBatchHideMode = true
                categoryBatchSelection = setOf(category)
                // Keeps the cursor on the row that was held.
                categoryManagerIndex = categoryOkPressIndex
                categoryNotice = null
            } else if (category != null) {
                categoryNotice = "ALREADY HIDDEN"
            }
        }
    }

    // Closes the topmost open layer; leaves Settings when nothing is open.
    fun closeOrStepBack() {
        // Hides the on-screen keyboard a text field may have opened, before any layer closes.
        keyboardController?.hide()
        when {
            backupOverlayOpen -> backupOverlayOpen = false
            hideConfirmOpen -> {
                hideConfirmOpen = false
                hideConfirmIndex = 0
            }
            categoryResetConfirmOpen -> {
                categoryResetConfirmOpen = false
                resetConfirmIndex = 0
            }
            categoryMoveMode -> {
                categoryMoveMode = false
                categoryMoveDraft = emptyList()
                categoryNotice = null
            }
            categoryBatchHideMode -> {
                categoryBatchHideMode = false
                categoryBatchSelection = emptySet()
            }
            categoryManagerOpen -> {
                categoryManagerOpen = false
                categoryNotice = null
            }
            reconnectOpen -> if (!reconnectBusy) {
                reconnectOpen = false
                reconnectError = null
            }
            editOpen -> if (!editBusy) {
                editOpen = false
                editError = null
            }
            addOpen -> if (!addBusy) {
                addOpen = false
                addError = null
            }
            removeOpen -> if (!removeBusy) {
                removeOpen = false
                removeIndex = 0
                removeError = null
            }
            servicePickerOpen -> servicePickerOpen = false
            inlinePaneFocused -> inlinePaneFocused = false
            serviceActionsFocused -> serviceActionsFocused = false
            serviceListFocused -> {
                serviceListFocused = false
                serviceMenuOpen = false
            }
            else -> {
                // Returns early, because the screen is leaving and refocusing the root would be
                // pointless.
                onBack()
                return
            }
        }
        // Puts focus back on the root Box so the next key press lands on this screen.
        focusRequester.requestFocus()
    }

    BackHandler {
        closeOrStepBack()
    }
    // Remote keys on the root: section changes, the service card and actions, the category
    // manager and its dialogs, and the overlays they open.
    val settingsKeyHandler = SettingsKeyHandler(
        categoryDisplayOrder, categoryPersonalization, onSetCategoryHidden, sectionEntryKeyGate, section,
        updateBannerAccess, accountEntryKeyGate, lineupService, onSetCategoriesHidden, providerCategories,
        onSetCategorySortMode, visibleCategories, tvServices, onRemoveTvService, selectedService,
        selectedConnected, onRefreshTvService, selectedServiceIndex, actionOrder, selectedIsDefault,
        onMakeDefaultTvService, canMakeDefault, sections, section == SettingsSection.PROVIDER,
        resolvedCategoryOrder, onBack, inlinePaneFocusedState, backupOverlayOpenState, reconnectOpenState,
        editOpenState, addOpenState, categoryManagerOpenState, categoryOkPressArmedState,
        categoryOkPressIndexState, categoryOkLongTriggeredState, categoryMoveModeState,
        categoryBatchHideModeState, categoryResetConfirmOpenState, hideConfirmOpenState, categoryNoticeState,
        selectedIndexState, focusRequester, settingsScreenActiveState, serviceActionsFocusedState,
        serviceActionSelectionState, lineupSyncTargetState, hideConfirmIndexState, categoryBatchSelectionState,
        resetConfirmIndexState, categoryEditBasisState, onRestoreCategoryDefaults, categoryManagerIndexState,
        categoryMoveDraftState, onSetCategoryCustomOrder, servicePickerOpenState, servicePickerIndexState,
        selectedServiceIdState, serviceListFocusedState, removeOpenState, removeIndexState, removeErrorState,
        removeBusyState, serviceMenuOpenState, refreshingServiceIdState, editErrorState, editBusyState,
        serviceActionBusyState, serviceActionNoticeState, addErrorState, addBusyState, reconnectBusyState,
        reconnectErrorState,
    )
    // When the inline pane gives up focus and no lineup sync screen is showing, focus returns to
    // the root.
    LaunchedEffect(inlinePaneFocused, lineupSyncTarget) {
        if (!inlinePaneFocused && lineupSyncTarget == null) {
            focusRequester.requestFocus()
        }
    }
    // Refreshes the diagnostics once a second. The loop restarts when its keys change and ends
    // when the screen leaves composition.
    LaunchedEffect(player, currentChannel.id, axisLocalStreams) {
        while (true) {
            playbackDiagnostics = readPlaybackDiagnostics(player, currentChannel, axisLocalStreams)
            delay(1_000L)
        }
    }

    // The lineup sync screen stays open only while its target is still the selected service.
    val syncTarget = lineupSyncTarget
    // The target must match the freshly resolved service on both serviceId and accountScope. The
    // resolved instance is the one passed on.
    val activeSyncTarget = if (
        lineupService != null && syncTarget != null &&
        lineupService.serviceId == syncTarget.serviceId &&
        lineupService.accountScope == syncTarget.accountScope
    ) {
        lineupService
    } else {
        null
    }
    // The stale target is cleared inside an effect, not during composition, so the screen falls
    // back to the normal layout on the next frame.
    if (syncTarget != null && activeSyncTarget == null) {
        LaunchedEffect(syncTarget) {
            lineupSyncTarget = null
        }
    }
    // Returning here replaces the entire Settings layout with the lineup sync screen until it
    // closes or its target stops matching.
    if (lineupSync != null && activeSyncTarget != null) {
        LineupSyncSettings(
            lineupSync.coordinator,
            operationScope ?: rememberCoroutineScope(),
            activeSyncTarget,
            fromAccount = section == SettingsSection.ACCOUNT,
            categories = lineupSync.categories,
            onBack = { lineupSyncTarget = null },
        )
        return
    }

    // The root holds the shared focus requester. The key handler leaves keys unconsumed only for
    // the inline pane, the backup overlay and the service editors, which then receive them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent(settingsKeyHandler)
            .focusable(),
    ) {

        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(AxisColors.background, AxisColors.backgroundSoft)))
                .padding(horizontal = 36.dp, vertical = 24.dp),
        ) {

            // The rail takes 31% of the width, and the detail pane fills the rest.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.31f),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.covia_emblem),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                    )
                    Text(
                        text = "Settings",
                        color = AxisColors.textPrimary,
                        fontSize = 29.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = axisDisplayFontFamily,
                    )
                }
                Spacer(Modifier.height(18.dp))

                // The section list takes the remaining height and scrolls when its rows do not
                // fit.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    sections.forEachIndexed { index, item ->
                        val selected = index == selectedIndex
                        // The rail row is highlighted only while the rail itself holds focus.
                        val focused = selected && !serviceListFocused && !serviceActionsFocused && !inlinePaneFocused
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .keepSettingsRowVisible(selected)
                                .background(
                                    when {
                                        focused -> AxisColors.blueSoft
                                        selected -> AxisColors.surfaceFocused
                                        else -> AxisColors.backgroundSoft
                                    },
                                    RoundedCornerShape(12.dp),
                                )
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            Text(
                                item.title,
                                color = if (focused) AxisColors.background else AxisColors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = axisBodyFontFamily,
                            )
                            Text(
                                item.subtitle,
                                color = if (focused) AxisColors.surface else AxisColors.textSecondary,
                                fontSize = 11.sp,
                                fontFamily = axisBodyFontFamily,
                                lineHeight = 13.sp,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Hint text shown at the foot of the rail.
                Text(
                    "BACK  Return   \u2022   HOLD BACK  Live TV",
                    color = AxisColors.textMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = axisBodyFontFamily,
                )
            }
            Spacer(Modifier.width(22.dp))

            // The arguments are positional, so their order must match SettingsDetailPane's
            // parameter list. A refresh is offered only for a connected service while no refresh
            // is running anywhere.
            SettingsDetailPane(
                section,
                selectedService,
                selectedIsDefault,
                selectedIsPlaying,
                canMakeDefault,
                serviceActionBusy,
                serviceActionNotice,
                refreshingServiceId == selectedService.serviceId,
                selectedConnected && refreshingServiceId == null,
                selectedConnected,
                selectedServiceIndex,
                tvServices.size,
                playbackDiagnostics,
                resolvedCategoryOrder.size,
                visibleCategories.size,
                hiddenCategoryList.size,
                categoryPersonalization.sortMode,
                guideService.displayName,
                serviceListFocused,
                serviceMenuOpen,
                inlinePaneFocused,
                {
                    // Lets the pane hand focus back to the rail by itself.
                    inlinePaneFocused = false
                    focusRequester.requestFocus()
                },
                lineupSync,
                accountServices,
                { target: LocalLineupService ->
                    // Only a service the account list still offers, and that still resolves to the same target.
                    if (accountServices.contains(target)) {
                        val resolved = lineupSync?.resolveService?.invoke(target.serviceId)
                        if (resolved == target) {
                            selectedServiceId = target.serviceId
                            lineupSyncTarget = target
                        }
                    }
                },
                onSavedServicesRestored,
                serviceActionsFocused,
                serviceActionSelection,
                if (lineupSync == null) {
                    null
                } else if (lineupService == null) {
                    "Connect this TV service to set up lineup sync"
                } else {
                    lineupMenuStatus(lineupStatus)
                },
                lineupService != null,
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }

        // Overlays are drawn in the order listed inside the Box, so later ones draw over earlier
        // ones.
        if (categoryManagerOpen) {
            ManageCategoriesOverlay(
                guideService.displayName,
                categoryDisplayOrder,
                resolvedCategoryOrder.size,
                visibleCategories.size,
                hiddenCategoryList.size,
                categoryPersonalization.hiddenCategories,
                if (categoryMoveMode) CategorySortMode.CUSTOM else categoryPersonalization.sortMode,
                categoryManagerIndex,
                categoryMoveMode,
                categoryBatchHideMode,
                categoryBatchSelection,
                categoryNotice,
                Modifier.align(Alignment.Center),
            )
        }
        if (hideConfirmOpen) {
            // Shows how many categories are selected for hiding, along with the current choice in
            // the confirmation.
            HideSelectedCategoriesConfirmation(
                guideService.displayName,
                categoryBatchSelection.size,
                hideConfirmIndex,
                Modifier.align(Alignment.Center),
            )
        }
        if (categoryResetConfirmOpen) {
            RestoreCategoryDefaultsConfirmation(
                guideService.displayName,
                resetConfirmIndex,
                Modifier.align(Alignment.Center),
            )
        }
        // The picker marks the default and connected services. Its index is kept inside the list
        // by the effect that watches tvServices.size.
        if (servicePickerOpen) {
            TvServicePickerOverlay(
                tvServices,
                servicePickerIndex,
                defaultTvServiceId,
                connectedTvServiceIds,
                Modifier.align(Alignment.Center),
            )
        }
        if (editOpen) {
            EditTvServiceOverlay(
                selectedService.serviceId,
                selectedService.displayName,
                selectedIdentity.server,
                selectedIdentity.username,
                selectedIdentity.hasSavedPassword,
                editBusy,
                editError,
                {
                    // Dismissing is ignored while a save is in progress.
                    if (!editBusy) {
                        editOpen = false
                        editError = null
                        focusRequester.requestFocus()
                    }
                },
                { displayName: String, server: String, username: String, password: String ->
                    editBusy = true
                    editError = null
                    onEditTvService(selectedService.serviceId, displayName, server, username, password) { saved, message ->
                        if (settingsScreenActive) {
                            editBusy = false
                            // On success, focus moves to the service actions with the first action
                            // selected. On failure, the dialog stays open showing the message so
                            // the user can retry.
                            if (saved) {
                                editOpen = false
                                serviceListFocused = false
                                serviceActionsFocused = true
                                serviceActionSelection = 0
                                focusRequester.requestFocus()
                            } else {
                                editError = message
                            }
                        }
                    }
                },
            )
        }
        if (removeOpen) {
            // Only displays the state. busy and error come from this screen's remove state.
            RemoveServiceConfirmation(
                selectedService.displayName,
                removeIndex,
                removeBusy,
                removeError,
                Modifier.align(Alignment.Center),
            )
        }
        if (reconnectOpen) {
            // Shows the saved server and username together with the service's connection limit.
            // Only a password is asked for.
            ReconnectTvServiceOverlay(
                selectedService.displayName,
                selectedService.connectionLimit,
                selectedIdentity.server,
                selectedIdentity.username,
                reconnectBusy,
                reconnectError,
                {
                    if (!reconnectBusy) {
                        reconnectOpen = false
                        reconnectError = null
                        focusRequester.requestFocus()
                    }
                },
                { password: String ->
                    reconnectBusy = true
                    reconnectError = null
                    // The reconnect is tied to the service selected when the password is
                    // submitted.
                    onReconnectTvService(selectedService.serviceId, password) { connected, message ->
                        if (settingsScreenActive) {
                            reconnectBusy = false
                            // On success, the dialog closes and focus lands on the first service
                            // action. On failure, the message is shown and busy is cleared so the
                            // user can try again.
                            if (connected) {
                                reconnectOpen = false
                                serviceListFocused = false
                                serviceActionsFocused = true
                                serviceActionSelection = 0
                                focusRequester.requestFocus()
                            } else {
                                reconnectError = message ?: "Covia couldn't reconnect this TV Service."
                            }
                        }
                    }
                },
            )
        }
        if (backupOverlayOpen) {
            // This overlay has no busy guard here. Its close always dismisses it and refocuses the
            // root.
            BackupRestoreOverlay(
                {
                    backupOverlayOpen = false
                    focusRequester.requestFocus()
                },
                onCreateBackup,
                onRestoreBackup,
            )
        }
        if (addOpen) {
            AddTvServiceOverlay(
                addBusy,
                addError,
                {
                    if (!addBusy) {
                        addOpen = false
                        addError = null
                        focusRequester.requestFocus()
                    }
                },
                { displayName: String, server: String, username: String, password: String ->
                    addBusy = true
                    addError = null
                    // The three credential fields are packed into ProviderCredentials. The
                    // completion returns the new record on success, or null with a message.
                    onAddTvService(displayName, ProviderCredentials(username, password, server)) { record, message ->
                        if (settingsScreenActive) {
                            addBusy = false
                            if (record != null) {
                                // Selecting the new record makes the detail pane and its actions
                                // refer to the service just added.
                                selectedServiceId = record.serviceId
                                addOpen = false
                                serviceListFocused = false
                                serviceMenuOpen = false
                                serviceActionsFocused = true
                                serviceActionSelection = 0
                                focusRequester.requestFocus()
                            } else {
                                addError = message ?: "Covia couldn't add this TV Service."
                            }
                        }
                    }
                },
            )
        }
    }
}

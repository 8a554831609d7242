/*
 * The live TV shell, shown once a service's channels are loaded. It holds the shell's state (the
 * screen, the playing channel's epochs, multi-view panes, settings and the reminder prompt), builds
 * the guide context for the browsed service and hydrates its EPG, and switches between the guide,
 * playback, the multi-view grid and settings. The state is read and written through the helpers in
 * ChannelTuning.kt, MultiViewPanes.kt, ReadyTvShellEvents.kt and ReadyTvShellCallbacks.kt, which
 * check that callbacks still own playback before they act.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceLoginIdentity
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.resolveProviderCategories
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider

/** A reminder prompt for programmes starting within this window gets the five-minute warning. */
private const val REMINDER_WARNING_MS = 5 * 60 * 1_000L

/**
 * Holds all shell state in remembered holders and rebuilds the guide context when the browsed
 * Ready state changes. It draws either the multi-view grid or playback, then stacks the guide,
 * settings, lineup review and reminder overlay above them, because later children of the Box draw
 * on top. Callbacks mostly pass the state holders themselves, not their values, so the helpers
 * read and write whatever is current when they run.
 */
@Composable
internal fun ReadyTvShell(
    onBackFromTv: () -> Unit,
    playerService: Player,
    liveTvSession: PlaybackSession,
    displayChannels: List<AxisChannel>,
    loadState: LiveTvServiceSession.LoadState.Ready,
    residentSessions: ResidentLiveTvSessions,
    settingsSyncAccess: LineupSyncSettingsAccess?,
    onSetupCancel: () -> Unit,
    connectedService: TvServiceRecord,
    connectionLimit: Int,
    registeredServices: List<TvServiceRecord>,
    selectedServiceId: String?,
    knownServiceIds: Set<String>,
    onServiceAction: (String, (String) -> Unit) -> Unit,
    onUnifiedChannelAction: (ServiceChannelKey) -> Unit,
    liveTvProvider: XtreamLiveTvProvider,
    settingsRepository: SettingsRepository,
    onSignedInSync: (Uri, (Boolean, String?) -> Unit) -> Unit,
    onSignOut: (Uri, (Boolean, String?) -> Unit) -> Unit,
    residentRefreshCredentials: Map<String, TvServiceLoginIdentity>,
    epgDatabase: EpgCacheDatabase,
    epgLoads: EpgCacheLoads<PreloadedEpgCache>,
    preloadedEpgCache: PreloadedEpgCache?,
    onOpenFirewalledServer: (String?, Boolean) -> Unit,
    channels: List<Player>,
    onAutoRefresh: () -> Unit,
    onSaveAutoRefresh: () -> Unit,
    onDiscoverProgramming: (Int, String, Boolean) -> Unit,
    onOpenServiceSetup: () -> Unit,
    onRemoveReminders: (Float) -> Unit,
    onChannelSaved: (Int?) -> Unit,
    onReconnectServices: () -> Unit,
    onSwitchService: (String) -> Unit,
    onRoutineNotification: (String, () -> Unit) -> Unit,
    onRegisterService: (String, String, String, String, String, (Boolean, String?) -> Unit) -> Unit,
    onUpdateRegisteredCredentials: (String, ProviderCredentials, (TvServiceRecord?, String?) -> Unit) -> Unit,
    onChangeRegisteredPassword: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onRemoveRegisteredService: (String, (Boolean, String?) -> Unit) -> Unit,
    onRefreshRegisteredEpg: (String, (Boolean, String?) -> Unit) -> Unit,
    onRefreshAccountMetadata: () -> Unit,
) {
    // Coroutines launched from callbacks here, such as saves and favourite toggles, belong to this
    // composition and are cancelled when the shell leaves it.
    val scope = rememberCoroutineScope()
    // Keyed on residentSessions. A new sessions object builds a fresh navigation, which also
    // rebuilds drawerNavigation and reruns the startup tune effect keyed on navigation.
    // loadState.serviceId is read only when the navigation is created.
    val navigation = remember(residentSessions) {
        LiveTvNavigation(loadState.serviceId) { serviceId -> residentSessions.session(serviceId) }
    }
    // The bound reference targets this navigation instance, so the drawer is rebuilt whenever
    // navigation is.
    val drawerNavigation = remember(navigation) { GuideDrawerNavigation(navigation::browse) }
    // The shell opens on the guide, not full-screen playback.
    val screen = remember { mutableStateOf(AxisScreen.GUIDE) }
    // The preferred candidate index handed to PlaybackScreen; the tune helpers write it and
    // onPlaybackReady reports the index that worked.
    val channelIndex = remember { mutableIntStateOf(0) }
    val browsePadOpen = remember { mutableStateOf(false) }
    // Bumping this epoch, for example through onRetuneCurrent, changes callbackEpoch. That
    // restarts the primary tune effect even when the playing key is unchanged, and the ownership
    // checks compare against it.
    val sessionEpoch = remember { mutableIntStateOf(0) }
    val settingsOpen = remember { mutableStateOf(false) }
    val drawerOpen = remember { mutableStateOf(false) }
    val lineupReviewOpen = remember { mutableStateOf(false) }
    // Handed to the guide as focusRestoreNonce; the settings and lineup-review exits receive the
    // holder.
    val guideRefresh = remember { mutableIntStateOf(0) }
    // Four slots, with null meaning an empty pane. Slot 0 is the pane that shows the primary
    // player in the grid.
    val multiViewChannels = remember { mutableStateOf<List<AxisChannel?>>(List(4) { null }) }
    val multiViewFocus = remember { mutableIntStateOf(0) }
    val highlightedChannel = remember { mutableStateOf<AxisChannel?>(null) }
    val reminderPrompt = remember { mutableStateOf<AxisReminderPrompt?>(null) }
    val reminderInProgress = remember { mutableStateOf(false) }
    // Null while the reminder overlay is closed. onReminders sets it to the current time, and the
    // overlay counts as open only while a prompt also exists.
    val reminderOverlayOpenedAt = remember { mutableStateOf<Long?>(null) }
    // Start times in milliseconds that the prompt loop skips when it looks for a five-minute
    // warning; dismissRequestedReminder receives the holder.
    val remindedStartsMs = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Pairs of prompt kind and start timestamp, recorded when the overlay opens and read by
    // ShellReminderCard.
    val hiddenPromptKeys = remember { mutableStateOf<Set<Pair<AxisReminderPromptKind, Long>>>(emptySet()) }
    // The reminder loop sets this once a second, and ShellReminderCard reads it.
    val reminderClockMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The guide context, service id and prompt captured when the overlay opened. The overlay draws
    // only while this is non-null, and Watch and Dismiss use the captured context and service id
    // rather than the current ones.
    val reminderPlaybackRequest = remember { mutableStateOf<Triple<LiveTvGuideContext, String, AxisReminderPrompt?>?>(null) }
    // Handed to tuneAfterDelay with every primary tune.
    val dispatchedPrimaryTune = remember { mutableStateOf<Pair<ServiceChannelKey, Int>?>(null) }
    // The last channel window the guide reported as on screen; search prefetch reads it.
    val epgWindow = remember { mutableStateOf<List<AxisChannel>>(emptyList()) }
    // The open search's index load: withOpenSearch keeps the index until this job is cancelled when search closes.
    val searchSession = remember { mutableStateOf<Job?>(null) }

    // The guide belongs to the browsed service while it is Ready, and to the loaded service
    // otherwise. One context lives at a time; the lifecycle retires the old one.
    val guideReady = navigation.guideSession?.loadState as? LiveTvServiceSession.LoadState.Ready ?: loadState
    // The key is the composition's stable scope, so the shell keeps one lifecycle for as long as
    // it is composed.
    val guideLifecycle = remember(scope) { LiveTvGuideLifecycle(scope) }
    // The lifecycle is closed when the shell leaves composition.
    DisposableEffect(guideLifecycle) {
        onDispose { guideLifecycle.close() }
    }
    // A new guideReady value activates a new context for its owner, credentials and channels; an
    // unchanged value keeps the current one.
    val guideContext = remember(guideReady) {
        guideLifecycle.activate(
            GuideDataOwner(guideReady.serviceId, guideReady.accountScope),
            guideReady.credentials,
            guideReady.axisChannels,
        )
    }
    // Always holds the newest context. Callbacks compare it with the guideContext they captured,
    // for example with === in isDataOwnerCurrent, so work from a replaced context can be
    // recognised.
    val guideContextState = rememberUpdatedState(guideContext)
    // Hydration receives the preloaded cache when there is one, and is tied to this context and
    // that cache.
    GuideHydrationEffect(guideContext, preloadedEpgCache) { preloaded ->
        guideContext.hydrate(epgDatabase, preloaded, epgLoads)
    }
    // Both values come from the guide context's owner, so they describe the browsed service, which
    // can differ from the service that is playing.
    val serviceId = guideContext.owner.serviceId
    val accountScope = guideContext.owner.accountScope

    // Each flow is created once per context, so recomposition does not restart collection. Until
    // the first emission the shell uses an empty lineup, no reminders and default personalization.
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    val savedLineup = remember(guideContext) { settingsRepository.favoriteLineup(accountScope) }
        .collectAsStateWithLifecycle(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap())).value
    val reminders = remember(guideContext) { settingsRepository.programReminders(accountScope) }
        .collectAsStateWithLifecycle(emptyList()).value
    // Category personalization is keyed by service id, while the lineup and reminders above are
    // keyed by account scope.
    val categoryPersonalization = remember(guideContext) { settingsRepository.categoryPersonalization(serviceId) }
        .collectAsStateWithLifecycle(CategoryPersonalization()).value
    // Categories keep first-seen order, with blanks and duplicates dropped. For example, News,
    // blank, Sport, News gives News, Sport.
    val rawCategories = remember(guideContext) {
        guideContext.channels.map(AxisChannel::category).filterNot(String::isBlank).distinct()
    }
    // Recomputed only when the raw categories or the stored personalization change.
    val providerCategories = remember(rawCategories, categoryPersonalization) {
        resolveProviderCategories(rawCategories, categoryPersonalization)
    }
    // The resolved lineup yields entries, each a channel with its slot, plus the snapped slots
    // that the guide and player receive.
    val favoriteResolution = remember(guideContext, savedLineup) {
        resolveFavoriteLineup(guideContext.channels, savedLineup.ids, savedLineup.order, savedLineup.snaps)
    }
    val favoriteChannels = remember(favoriteResolution) { favoriteResolution.entries.map { it.channel } }
    // Maps each favourite's channel id string to its slot; if an id repeats, the last entry wins.
    val favoriteSlots = remember(favoriteResolution) {
        favoriteResolution.entries.associate { entry -> entry.channel.id.value to entry.slot }
    }
    // A set of reminder ids for membership tests. Toggling uses it to decide between adding and
    // removing, and the prompt loop uses it to drop prompts whose reminders are gone.
    val reminderProgramIds = remember(reminders) { reminders.mapTo(mutableSetOf(), AxisProgramReminder::id) }
    // Rebuilt on every recomposition; if a service id repeats, the last display name wins.
    val serviceNames = registeredServices.associate { it.serviceId to it.displayName }

    // The playing channel can belong to a different service than the browsed serviceId above.
    val playing = navigation.playing
    val playingKey = playing?.key
    val playingChannel = playing?.channel
    // The epoch read in this composition. Callbacks capture it, so a later bump leaves the epoch
    // they hold out of date.
    val callbackEpoch = readSessionEpoch(sessionEpoch)
    // With no saved guide position for the browsed service, browsing starts in the favourites
    // category.
    val browseCategory = navigation.guidePosition(serviceId)?.category ?: AXIS_FAVORITES_CATEGORY
    // The channel list for the current category, built from the favourites and the ready state's
    // category map; the up and down keys and the browser step through it.
    val browserChannels = categoryChannels(browseCategory, favoriteChannels, guideReady.channelsByCategory)
    // Lets callbacks created earlier read the current category list.
    val browserChannelsState = rememberUpdatedState(browserChannels)
    // Derived from the guide context's credentials and passed to alternate-stream tuning and
    // multi-view pane tuning.
    val httpsOnly = liveTvProvider.requiresHttpsPlayback(guideContext.credentials)

    // Starts on the last channel that played, or the first channel, once per shell.
    LaunchedEffect(navigation) {
        // Reads the stored last channel once. If navigation cannot resolve it, the first display
        // channel is tried. If neither resolves, nothing is tuned.
        val target = navigation.legacyStartupTarget(settingsRepository.lastSuccessfulChannelId.first())
            ?: displayChannels.firstOrNull()?.let { navigation.legacyStartupTarget(it.id.value) }
            ?: return@LaunchedEffect
        // tune writes the screen, channel index, browse pad and epoch holders.
        tune(liveTvSession, navigation, target.serviceId, playerService, target.key, screen, channelIndex, browsePadOpen, sessionEpoch, target.channel)
    }
    // Every new playing key or epoch is one primary tune, on the primary lane 0.
    LaunchedEffect(playingKey, callbackEpoch) {
        // With nothing playing, for example before the startup tune, no tune is launched.
        val channel = playingChannel ?: return@LaunchedEffect
        val key = playingKey ?: return@LaunchedEffect
        // The job runs in the shell's scope, not in this effect's coroutine, so restarting the
        // effect does not cancel it by itself. The key-and-epoch pair and the ownership holders go
        // with the request into tuneAfterDelay.
        liveTvSession.launch(scope, 0) { request ->
            tuneAfterDelay(
                request, channel, onOpenFirewalledServer, liveTvProvider, key to callbackEpoch, liveTvSession,
                guideContextState, guideContext, callbackEpoch, navigation, key, sessionEpoch, channelIndex,
                dispatchedPrimaryTune,
            )
        }
    }
    // Raises a reminder prompt: programmes that have started, else the next start within five
    // minutes that was not warned about yet.
    LaunchedEffect(reminders) {
        // Ticks once a second until the reminders list changes, which restarts the effect with the
        // new list, or until the shell leaves composition.
        while (true) {
            val now = System.currentTimeMillis()
            reminderClockMillis.longValue = now
            // A reminder counts as started when start ≤ now < stop; a missing stop never ends. For
            // example, start 1000 s and stop 1600 s with now at 1,200,000 ms is started.
            val started = reminders.filter { it.startTimestamp * 1000L <= now && (it.stopTimestamp?.times(1000L) ?: Long.MAX_VALUE) > now }
            // A five-minute warning gives way to the started prompt once its programmes begin.
            // A prompt whose reminders are no longer stored (dismissed or watched) goes with them.
            val current = readReminderPrompt(reminderPrompt)?.takeIf { prompt -> prompt.reminders.any { it.id in reminderProgramIds } }
            // The prompt is recomputed only when there is none, or when a warning is showing and
            // something has started. A STARTED prompt that is still showing is left alone even
            // when more programmes start.
            if (current == null || current.kind == AxisReminderPromptKind.FIVE_MINUTES && started.isNotEmpty()) {
                // Picks the earliest start within the next 300,000 ms that has not been reminded.
                // With now at 0 and starts at 120,000 and 400,000, it picks 120,000, because
                // 400,000 lies outside the window.
                val soonStart = reminders.map { it.startTimestamp * 1000L }
                    .filter { it > now && it - now <= REMINDER_WARNING_MS && it !in readRemindedStartsMs(remindedStartsMs) }
                    .minOrNull()
                // Started programmes take priority. A warning gathers every reminder that shares
                // that exact start, and with neither the prompt is cleared.
                reminderPrompt.value = when {
                    started.isNotEmpty() -> AxisReminderPrompt(started, AxisReminderPromptKind.STARTED)
                    soonStart != null -> AxisReminderPrompt(
                        reminders.filter { it.startTimestamp * 1000L == soonStart },
                        AxisReminderPromptKind.FIVE_MINUTES,
                    )
                    else -> null
                }
            }
            // This one-second delay also sets how often reminderClockMillis advances.
            delay(1_000L)
        }
    }
    // Keyed on Unit, so onSaveAutoRefresh runs once, when the shell leaves composition.
    DisposableEffect(Unit) {
        onDispose { onSaveAutoRefresh() }
    }

    // Lineup sync notices for the connected services: the one to announce (a conflict first) and the
    // browsed service's menu entry, shown on the guide and the player; opening one shows its lineup
    // sync screen over the shell until Back.
    val lineupNavigation = remember { LineupNoticeNavigation() }
    // Stays false until lineupAction sets it; it lasts for the life of the shell.
    val lineupSuccessDismissed = remember { mutableStateOf(false) }
    val observedLineups = observedLineups(settingsSyncAccess, registeredServices, knownServiceIds, residentRefreshCredentials)
    val lineupAccount = settingsSyncAccess?.accountClient
    // Collecting connectionRevision as state recomposes the shell when the account connection
    // changes. Without an account client, revision 1 is used.
    val signedInForSetup = signedInForLineupSetup(
        lineupAccount, lineupAccount?.connectionRevision?.collectAsState()?.value ?: 1L, observedLineups.any { it.unlinked },
    )
    // Offers the notices from only those observed lineups that produce one for the current sign-in
    // state.
    val lineupEntry = lineupNavigation.next(observedLineups.mapNotNull { it.notice(signedInForSetup) }, serviceId)
    val lineupMenuEntry = lineupNavigation.menuEntry(observedLineups, serviceId, signedInForSetup)
    // Callbacks built by lineupAction read the newest entries through these holders instead of the
    // entries captured when they were built.
    val currentLineupEntry = rememberUpdatedState(lineupEntry)
    val currentLineupMenuEntry = rememberUpdatedState(lineupMenuEntry)
    // Non-null while a lineup review is open; the review is then drawn and the shell stops taking
    // input.
    val lineupReview = lineupNavigation.opened
    // Mirrors whether a review is open into lineupReviewOpen after composition, each time the
    // opened entry changes.
    LaunchedEffect(lineupReview) { writeBooleanState(lineupReviewOpen, lineupReview != null) }
    // The notice and the menu action share the same state. They differ in the entry, the boolean
    // flag and the lambda each reads its entry through.
    val lineupNotice = lineupAction(
        readSettingsOpen(settingsOpen), null, lineupNavigation, lineupReviewOpen, lineupSuccessDismissed, settingsSyncAccess,
        lineupEntry, true,
    ) { currentLineupEntry.value }
    val lineupMenu = lineupAction(
        readSettingsOpen(settingsOpen), null, lineupNavigation, lineupReviewOpen, lineupSuccessDismissed, settingsSyncAccess,
        lineupMenuEntry, false,
    ) { currentLineupMenuEntry.value }

    // Hold Back returns to full-screen live TV from the guide, settings, the lineup review, the
    // reminder prompt or multi-view; liveReturnNonce then closes the player's own overlays.
    val liveReturnNonce = remember { mutableIntStateOf(0) }
    // The holder's value is replaced on every recomposition. The Back registration, made once per
    // holdBack, navigation and session, therefore always calls a lambda with the current playing
    // channel and key. With no playing channel the lambda does nothing.
    val returnToLive = remember { mutableStateOf<() -> Unit>({}) }.apply {
        value = {
            playingChannel?.let { channel ->
                readyTvShellReturnToLiveFromDeepUi(
                    liveTvSession, navigation, playerService, channel, lineupNavigation, screen, browsePadOpen,
                    reminderInProgress, settingsOpen, highlightedChannel, reminderOverlayOpenedAt, reminderPrompt,
                    hiddenPromptKeys, playingKey?.serviceId ?: serviceId, multiViewFocus, multiViewChannels, channels,
                    onOpenServiceSetup, onChannelSaved, onRemoveReminders, channelIndex, sessionEpoch, liveReturnNonce,
                )
            }
        }
    }
    // A new lambda is built in each composition, so the registration sees whether a channel is
    // playing now.
    val canReturnToLive = rememberUpdatedState<() -> Boolean> { playingChannel != null }
    val holdBack = LocalHoldBack.current
    // Re-registers when holdBack, navigation or the session changes; the helper's return value
    // serves as this effect's disposal.
    DisposableEffect(holdBack, navigation, liveTvSession) {
        registerReturnToLiveHoldBack(holdBack, navigation, liveTvSession, returnToLive, canReturnToLive)
    }

    // Each new prompt value gets a fresh presentation, so its reading window starts over.
    val prompt = readReminderPrompt(reminderPrompt)
    val reminderCardPresentation = remember(prompt) { ReminderCardPresentation() }
    // The overlay counts as open only with both an opening time and a prompt; clearing either one
    // closes it.
    val overlayOpen = reminderOverlayOpenedAt.value != null && prompt != null
    val currentScreen = readScreen(screen)
    // Input goes to the shell only while settings, the reminder overlay and the lineup review are
    // all closed.
    val shellInteractive = !readSettingsOpen(settingsOpen) && !overlayOpen && lineupReview == null

    // Children draw in order: playback or the grid, then the guide, settings, lineup review and
    // reminder overlay on top.
    Box(Modifier.fillMaxSize().background(AxisColors.background)) {
        // Multi-view needs a playing channel. Without one, the next branch also fails, and nothing
        // is drawn beneath the guide.
        if (currentScreen == AxisScreen.MULTI_VIEW && playingChannel != null) {
            // As many panes as the service allows connections, two to four (the quick menu's "Watch up to N").
            val paneCount = connectionLimit.coerceIn(2, 4)
            // These parts pass null to empty a pane's player, which the pool's tune does for a blank URL.
            val tuneMultiViewPlayer = { player: Int, url: String? -> onDiscoverProgramming(player, url.orEmpty(), httpsOnly) }
            // The grid receives the values read now; its callbacks pass the holders to the
            // multi-view helpers, which change them.
            MultiViewGrid(
                primaryPlayer = playerService,
                secondaryPlayers = channels,
                panes = readMultiViewChannels(multiViewChannels),
                focusedPane = readMultiViewFocus(multiViewFocus),
                paneCount = paneCount,
                favoriteChannels = favoriteChannels,
                enabled = shellInteractive,
                onFocusPane = { index ->
                    setMultiViewFocus(multiViewFocus, onRemoveReminders, onChannelSaved, multiViewChannels, index)
                },
                onReplacePaneChannel = { pane, channel ->
                    replaceMultiViewPaneChannel(
                        liveTvSession, paneCount, { _ -> }, playingChannel, navigation, serviceId, tuneMultiViewPlayer, scope,
                        multiViewChannels, channelIndex, browsePadOpen, sessionEpoch, guideContextState, guideContext, screen,
                        multiViewFocus, onRemoveReminders, onChannelSaved, onRefreshAccountMetadata, pane, channel,
                    )
                },
                onRemovePane = { pane ->
                    removeMultiViewPane(
                        liveTvSession, paneCount, tuneMultiViewPlayer, scope, multiViewChannels, multiViewFocus,
                        onRemoveReminders, onChannelSaved, onRefreshAccountMetadata, pane,
                    )
                },
                onDisposePlayers = onSaveAutoRefresh,
                onExit = {
                    exitMultiView(
                        liveTvSession, navigation, playerService, playingChannel, playingKey?.serviceId ?: serviceId, screen,
                        multiViewFocus, multiViewChannels, channels, onOpenServiceSetup, onChannelSaved, onRemoveReminders,
                        channelIndex, browsePadOpen, sessionEpoch,
                    )
                },
            )
        } else if (playingChannel != null && playingKey != null) {
            // Needs both the channel and its key. It stays composed under the guide, with
            // interaction off whenever the screen is not LIVE_TV.
            PlaybackScreen(
                player = playerService,
                playbackSession = liveTvSession,
                playbackRequestNonce = callbackEpoch,
                liveReturnNonce = readLiveReturnNonce(liveReturnNonce),
                isPlaybackCurrent = {
                    ownsPlaybackCallbacks(liveTvSession, guideContextState, guideContext, callbackEpoch, navigation, playingKey, sessionEpoch)
                },
                channel = playingChannel,
                playbackKey = playingKey,
                epgSnapshot = guideContext.epgByChannelId[playingChannel.id.value],
                preferredCandidateIndex = readChannelIndex(channelIndex),
                channelBrowserChannels = browserChannels,
                savedFavoriteLineup = savedLineup,
                reorderContext = guideContext,
                browseCategory = browseCategory,
                favoriteChannels = favoriteChannels,
                favoriteSlotByChannelId = favoriteSlots,
                snappedFavoriteSlots = favoriteResolution.snappedSlots,
                channelBrowserEpg = guideContext.epgByChannelId,
                onFavoriteOrderChanged = { expected, orderedIds, done ->
                    scope.launch { saveFavoriteChannelOrder(settingsRepository, guideContext, orderedIds, expected, guideContextState, done) }
                },
                onChannelBrowserHighlight = { channel ->
                    requestChannelEpg(guideContext, liveTvProvider, epgDatabase, channel)
                    highlightBrowserChannel(
                        guideContextState, guideContext, navigation, serviceId, browseCategory, browserChannelsState,
                        screen, lineupReviewOpen, highlightedChannel, channel,
                    )
                },
                onSelectChannelFromBrowser = { channel ->
                    tuneFromCategory(
                        liveTvSession, guideContextState, guideContext, browserChannelsState, navigation, serviceId,
                        browseCategory, guideReady, playerService, screen, lineupReviewOpen, playingKey, channelIndex,
                        browsePadOpen, sessionEpoch, channel,
                    )
                },
                recentChannels = navigation::recentChannels,
                onRecentChannel = { key ->
                    tuneRecentChannel(
                        liveTvSession, navigation, playerService, screen, lineupReviewOpen, playingKey, channelIndex,
                        browsePadOpen, sessionEpoch, key,
                    )
                },
                onPreviousChannel = {
                    readyTvShellReturnToPreviousChannel(
                        liveTvSession, navigation, playingKey, playerService, screen, channelIndex, browsePadOpen, sessionEpoch,
                    )
                },
                remindersAvailable = prompt != null,
                lineupNotice = lineupNotice,
                lineupMenu = lineupMenu,
                onReminders = {
                    val current = readReminderPrompt(reminderPrompt)
                    if (current != null) {
                        // Captures the guide context and service id at this moment, so Watch and
                        // Dismiss act against the guide that raised the prompt even if browsing
                        // moves on.
                        reminderPlaybackRequest.value = Triple(guideContext, serviceId, current)
                        reminderInProgress.value = true
                        // Adds this prompt's kind and start to the set. A FIVE_MINUTES prompt for
                        // start S adds (FIVE_MINUTES, S), so a later STARTED prompt for the same S
                        // has a different key.
                        setHiddenPromptKeys(hiddenPromptKeys, readHiddenPromptKeys(hiddenPromptKeys) + (current.kind to current.startTimestamp))
                        // With a prompt present, this timestamp opens the overlay on the next
                        // composition, which also turns shell input off.
                        setReminderOverlayOpenedAt(reminderOverlayOpenedAt, System.currentTimeMillis())
                    }
                },
                reminderCard = { eligible ->
                    ShellReminderCard(
                        reminderPrompt, hiddenPromptKeys, reminderCardPresentation, overlayOpen, reminderClockMillis, eligible,
                    )
                },
                quickMenuServiceNames = serviceNames,
                browsedServiceId = navigation.browsedServiceId,
                onBrowseQuickMenuService = { id -> navigation.browse(id) },
                onSettings = { writeSettingsOpen(settingsOpen, true) },
                onGuide = { setScreen(screen, AxisScreen.GUIDE) },
                multiViewConnectionLimit = connectionLimit,
                onMultiView = {
                    openMultiView(
                        liveTvSession, navigation, playerService, playingChannel, connectionLimit, onAutoRefresh, scope,
                        screen, multiViewChannels, multiViewFocus, onRemoveReminders, onChannelSaved, onRefreshAccountMetadata,
                    )
                },
                onConfirmFavoriteEdit = { channel, expected, done ->
                    launchToggleChannelFavorite(
                        scope, settingsRepository, accountScope, guideContext.channels, liveTvSession, guideContextState,
                        guideContext, callbackEpoch, navigation, playingKey, sessionEpoch, channel, expected,
                    ) { result -> done(result != null) }
                },
                onChannelUp = {
                    changeChannel(
                        browserChannels, playingChannel, liveTvSession, guideContextState, guideContext, browserChannelsState,
                        navigation, serviceId, browseCategory, guideReady, playerService, screen, lineupReviewOpen, playingKey,
                        channelIndex, browsePadOpen, sessionEpoch, 1,
                    )
                },
                onChannelDown = {
                    changeChannel(
                        browserChannels, playingChannel, liveTvSession, guideContextState, guideContext, browserChannelsState,
                        navigation, serviceId, browseCategory, guideReady, playerService, screen, lineupReviewOpen, playingKey,
                        channelIndex, browsePadOpen, sessionEpoch, -1,
                    )
                },
                onTuneAlternate = { url -> onOpenFirewalledServer(url, httpsOnly) },
                onRetuneCurrent = { setSessionEpoch(sessionEpoch, readSessionEpoch(sessionEpoch) + 1) },
                onPlaybackReady = { candidateIndex ->
                    markCurrentChannelSuccessful(
                        navigation, playingKey, onUnifiedChannelAction, liveTvSession, guideContextState, guideContext,
                        callbackEpoch, sessionEpoch, channelIndex, candidateIndex,
                    )
                },
                onFirstFrameRendered = {},
                onFinalTuneFailure = {
                    readyTvShellRecoverFromFailedTune(
                        navigation, playingKey, liveTvSession, guideContextState, guideContext, callbackEpoch, sessionEpoch,
                    )
                },
                interactionEnabled = currentScreen == AxisScreen.LIVE_TV && shellInteractive,
            )
        }
        // The guide draws over the playback branch, which keeps running underneath, so a previewed
        // channel goes on playing.
        if (currentScreen == AxisScreen.GUIDE) {
            GuideScreen(
                channels = guideContext.channels,
                channelsByCategory = guideReady.channelsByCategory,
                drawerNavigation = drawerNavigation,
                interactionEnabled = shellInteractive,
                lineupNotice = lineupNotice,
                lineupMenu = lineupMenu,
                reviewOpen = lineupReview != null,
                ownerServiceId = serviceId,
                playingKey = playingKey,
                serviceNames = serviceNames,
                serviceStatus = (navigation.guideSession?.loadState as? LiveTvServiceSession.LoadState.Error)?.message,
                canRetryService = navigation.guideSession?.loadState is LiveTvServiceSession.LoadState.Error,
                onBrowseService = { id, reveal -> browseDrawerService(drawerNavigation, drawerOpen, id, reveal) },
                onRetryService = { retryGuideService(onSwitchService, guideContext) },
                restoredPosition = navigation.guidePosition(serviceId),
                onPositionChanged = { position ->
                    saveGuidePosition(guideReady, guideContextState, guideContext, navigation, screen, position)
                },
                initialCategory = browseCategory,
                providerCategories = providerCategories,
                savedFavoriteLineup = savedLineup,
                favoriteChannelIds = savedLineup.ids,
                favoriteChannels = favoriteChannels,
                favoriteSlotByChannelId = favoriteSlots,
                snappedFavoriteSlots = favoriteResolution.snappedSlots,
                consumeInitialOkUp = false,
                focusRestoreNonce = readGuideRefresh(guideRefresh),
                epgByChannelId = guideContext.epgByChannelId,
                epgRevision = guideContext.epgRevision,
                searchIndex = guideContext.searchIndex,
                isDataOwnerCurrent = { guideContextState.value === guideContext && guideContext.isActive },
                searchEpgIndexing = guideContext.searchEpgIndexing,
                searchEpgStatus = guideContext.searchEpgStatus,
                reminderProgramIds = reminderProgramIds,
                onToggleProgramReminder = { channel, program ->
                    val start = program.startTimestamp
                    if (start != null) {
                        // Programmes without a start time are skipped, since prompt timing depends
                        // on startTimestamp.
                        val reminder = AxisProgramReminder(channel.id.value, channel.displayName, program.title, start, program.stopTimestamp)
                        scope.launch {
                            // The flag is true when the id is not stored yet, so one press adds
                            // the reminder and the next press removes it. It reads the set
                            // captured in this composition.
                            settingsRepository.setProgramReminder(accountScope, reminder, reminder.id !in reminderProgramIds)
                        }
                    }
                },
                onEpgWindowChanged = { window ->
                    epgWindow.value = window
                    window.forEach { requestChannelEpg(guideContext, liveTvProvider, epgDatabase, it) }
                },
                onSearchActivated = {
                    searchSession.value = guideContext.scope.launch {
                        // Prepares the search index before loading programme search. The job is
                        // kept so that dismissing search can cancel it.
                        guideContext.withOpenSearch {
                            guideContext.prepareSearchIndex()
                            guideContext.loadProgramSearch(epgDatabase)
                        }
                    }
                },
                onSearchQueryChanged = { query ->
                    prefetchSearchCandidateEpg(
                        serviceId, guideContext, highlightedChannel.value ?: playingChannel ?: guideContext.channels.firstOrNull() ?: return@GuideScreen,
                        epgWindow.value, guideContext.searchIndex, categoryPersonalization.hiddenCategories, liveTvProvider,
                        epgDatabase, query,
                    )
                },
                onToggleFavorite = { channel, expected, done ->
                    scope.launch {
                        // done receives true only when the update returns a non-null result.
                        updateGuideChannelFavorite(guideContextState, guideContext, channel, expected, settingsRepository) { result ->
                            done(result != null)
                        }
                    }
                },
                onFavoriteOrderChanged = { expected, orderedIds, done ->
                    scope.launch { saveFavoriteChannelOrder(settingsRepository, guideContext, orderedIds, expected, guideContextState, done) }
                },
                onFavoriteSnapChanged = { channelId, slot, done ->
                    scope.launch { done(settingsRepository.setFavoriteChannelSnap(accountScope, channelId, slot, savedLineup)) }
                },
                onPreviewTune = { target ->
                    previewGuideChannel(
                        liveTvSession, guideContextState, guideContext, navigation, playerService, screen,
                        playingKey ?: target, channelIndex, browsePadOpen, sessionEpoch, target,
                    )
                },
                onEnterFullscreen = { setScreen(screen, AxisScreen.LIVE_TV) },
                onExitGuide = onBackFromTv,
                onOpenSettings = { writeSettingsOpen(settingsOpen, true) },
                onChangeProvider = { writeSettingsOpen(settingsOpen, true) },
                onSearchDismissed = { searchSession.value?.cancel() },
            )
        }
        // Settings draws above the guide and playback whenever its flag is set.
        if (readSettingsOpen(settingsOpen)) {
            SettingsScreen(
                player = playerService,
                axisLocalStreams = connectionLimit,
                currentChannel = playingChannel ?: guideContext.channels.firstOrNull() ?: displayChannels.first(),
                tvServices = registeredServices,
                defaultTvServiceId = selectedServiceId,
                guideOwnerServiceId = serviceId,
                startupTvServiceId = connectedService.serviceId,
                playingTvServiceId = navigation.playingServiceId,
                connectedTvServiceIds = knownServiceIds,
                onMakeDefaultTvService = { id, done -> onServiceAction(id) { done(true) } },
                onRefreshTvService = onRoutineNotification,
                providerCategories = rawCategories,
                categoryPersonalization = categoryPersonalization,
                onBack = {
                    closeDrawerThenSettings({
                        // The settings flag is cleared first; returnFromSettings then receives the
                        // drawer holders and the guide refresh nonce.
                        writeSettingsOpen(settingsOpen, false)
                        returnFromSettings(drawerNavigation, drawerOpen, guideRefresh)
                    }, drawerOpen)
                },
                onSetCategoryHidden = { category, hidden ->
                    launchSetCategoryHidden(scope, settingsRepository, guideContext, category, hidden)
                },
                onSetCategoriesHidden = { categories, hidden ->
                    launchSetCategoriesHidden(scope, settingsRepository, guideContext, categories, hidden)
                },
                onSetCategoryCustomOrder = { ordered, expected, done ->
                    launchSetCategoryCustomOrder(scope, settingsRepository, guideContext, ordered, expected, done)
                },
                onSetCategorySortMode = { sortMode -> launchSetCategorySortMode(scope, settingsRepository, guideContext, sortMode) },
                onRestoreCategoryDefaults = { expected, done ->
                    launchRestoreCategoryDefaults(scope, settingsRepository, guideContext, expected, done)
                },
                onCreateBackup = { uri, done -> onSignedInSync(uri) { ok, message -> done(ok, message.orEmpty()) } },
                onRestoreBackup = { uri, done -> onSignOut(uri) { ok, message -> done(ok, message.orEmpty()) } },
                tvServiceLoginIdentities = residentRefreshCredentials,
                onEditTvService = { id, name, server, username, password, done ->
                    onRegisterService(id, name, server, username, password) { ok, message -> done(ok, message.orEmpty()) }
                },
                onAddTvService = onUpdateRegisteredCredentials,
                onReconnectTvService = onChangeRegisteredPassword,
                onRemoveTvService = { id, done ->
                    removeTvServiceAndForgetPlayback(
                        onRemoveRegisteredService, navigation, { _ -> }, liveTvSession, playerService, channels,
                        onOpenServiceSetup, onChannelSaved, onRemoveReminders, screen, multiViewChannels, multiViewFocus,
                        browsePadOpen, lineupReviewOpen, id, done,
                    )
                },
                onSavedServicesRestored = onSetupCancel,
                lineupSync = settingsSyncAccess,
                operationScope = scope,
            )
        }
        // The review draws only when an entry is open and sync access exists.
        if (lineupReview != null && settingsSyncAccess != null) {
            LineupSyncSettings(
                settingsSyncAccess.coordinator,
                scope,
                lineupReview.target,
                fromNotification = lineupReview is LineupConflictEntry,
                fromSetupNotice = lineupReview is LineupSetupEntry,
                categories = settingsSyncAccess.categories,
                onBack = { closeLineupReview(lineupNavigation, screen, guideRefresh) },
            )
        }
        // The overlay needs the captured request as well as an open time and a prompt; if any of
        // them is missing, nothing is drawn.
        val request = readReminderPlaybackRequest(reminderPlaybackRequest)
        if (overlayOpen && prompt != null && request != null) {
            // Watch passes the playing key or, when nothing plays, a key made from the reminder's
            // channel on the browsed service.
            AxisReminderPromptOverlay(
                prompt = prompt,
                favoriteChannelIds = savedLineup.ids,
                favoriteSlotByChannelId = favoriteSlots,
                snappedFavoriteSlots = favoriteResolution.snappedSlots,
                onWatch = { reminder ->
                    watchRequestedReminder(
                        request.first, request.second, prompt, reminderPlaybackRequest, reminderOverlayOpenedAt, liveTvSession,
                        guideContext.channels, scope, settingsRepository, accountScope, reminderPrompt, reminderInProgress,
                        settingsOpen, screen, playerService, channels, onOpenServiceSetup, onChannelSaved, onRemoveReminders,
                        multiViewChannels, multiViewFocus, navigation, serviceId, playingKey ?: ServiceChannelKey(serviceId, AxisChannelId(reminder.channelId)),
                        channelIndex, browsePadOpen, sessionEpoch, reminder,
                    )
                },
                onDismiss = {
                    dismissRequestedReminder(
                        request.first, request.second, prompt, reminderPlaybackRequest, reminderOverlayOpenedAt, scope,
                        remindedStartsMs, reminderPrompt, settingsRepository, accountScope,
                    )
                },
            )
        }
    }
}

/**
 * The multi-view screen: the primary player and the secondary players in a two-by-two grid with
 * their channel names, the focused pane outlined, and over them the pane menu or the My Channels
 * picker. MultiViewKeyHandler takes the keys; Back closes an open menu or picker, else leaves
 * multi-view. Leaving composition releases the multi-view players (MultiViewDisposer).
 */
@Composable
private fun MultiViewGrid(
    primaryPlayer: Player,
    secondaryPlayers: List<Player>,
    panes: List<AxisChannel?>,
    focusedPane: Int,
    paneCount: Int,
    favoriteChannels: List<AxisChannel>,
    enabled: Boolean,
    onFocusPane: (Int) -> Unit,
    onReplacePaneChannel: (Int, AxisChannel) -> Unit,
    onRemovePane: (Int) -> Unit,
    onDisposePlayers: () -> Unit,
    onExit: () -> Unit,
) {
    // A non-null pickerPane shows the channel picker and a non-null paneMenuPane shows the pane
    // menu; the key handler changes both.
    val pickerPane = remember { mutableStateOf<Int?>(null) }
    val pickerIndex = remember { mutableIntStateOf(0) }
    val pickerNotice = remember { mutableStateOf<String?>(null) }
    val paneMenuPane = remember { mutableStateOf<Int?>(null) }
    val paneMenuIndex = remember { mutableIntStateOf(0) }
    // Built again on each composition from the current values and holders.
    val keyHandler = MultiViewKeyHandler(
        focusedPane, onFocusPane, paneCount, panes, pickerPane, favoriteChannels, onReplacePaneChannel, pickerIndex,
        pickerNotice, paneMenuPane, onRemovePane, paneMenuIndex,
    )
    val disposePlayers = rememberUpdatedState(onDisposePlayers)
    // The disposer calls the newest onDisposePlayers through the updated state when the grid
    // leaves composition.
    DisposableEffect(Unit) { MultiViewDisposer { disposePlayers.value() } }
    val focusRequester = remember { FocusRequester() }
    // Focus is requested each time input becomes enabled, so keys reach the grid again after an
    // overlay or settings closes.
    LaunchedEffect(enabled) {
        if (enabled) focusRequester.requestFocus()
    }
    // Back leaves multi-view only when neither the menu nor the picker is open; in every case it
    // then closes both.
    BackHandler(enabled = enabled) {
        if (pickerPane.value == null && paneMenuPane.value == null) onExit()
        pickerPane.value = null
        paneMenuPane.value = null
    }
    // Keys reach the handler as native key events, and focusable(enabled) stops the grid taking
    // focus while input is off.
    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .onKeyEvent { event -> keyHandler(event.nativeKeyEvent) }
            .focusable(enabled),
    ) {
        Column(Modifier.fillMaxSize()) {
            // The layout always has four panes whatever paneCount is. Pane index is row*2+column:
            // top row 0 and 1, bottom row 2 and 3.
            for (row in 0 until 2) {
                Row(Modifier.weight(1f)) {
                    for (column in 0 until 2) {
                        val pane = row * 2 + column
                        // Pane 0 uses the primary player, and pane n uses secondaryPlayers[n-1]; a
                        // missing player gives null.
                        val player = if (pane == 0) primaryPlayer else secondaryPlayers.getOrNull(pane - 1)
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .border(2.dp, if (pane == focusedPane) AxisColors.electricBlue else AxisColors.divider),
                            contentAlignment = Alignment.BottomStart,
                        ) {
                            // Video appears only when the pane has both a player and a channel; an
                            // empty pane shows its border and a blank name.
                            if (player != null && panes.getOrNull(pane) != null) {
                                MultiViewPane(player)
                            }
                            Text(
                                text = panes.getOrNull(pane)?.displayName.orEmpty(),
                                modifier = Modifier.padding(8.dp),
                                color = AxisColors.textPrimary,
                                fontSize = 12.sp,
                                fontFamily = axisBodyFontFamily,
                            )
                        }
                    }
                }
            }
        }
        // Menu rows follow the enum's declaration order, with one label for CHANGE_CHANNEL and
        // another for every other entry; this card has no notice.
        paneMenuPane.value?.let { pane ->
            MultiViewChoices(
                panes.getOrNull(pane)?.displayName.orEmpty(),
                MultiViewPaneAction.entries.map { if (it == MultiViewPaneAction.CHANGE_CHANNEL) "Change channel" else "Remove pane" },
                paneMenuIndex.intValue,
                null,
            )
        }
        pickerPane.value?.let {
            // The picker lists the favourite channels by display name and shows the picker's
            // notice when there is one.
            MultiViewChoices("My Channels", favoriteChannels.map { it.displayName }, pickerIndex.intValue, pickerNotice.value)
        }
    }
}

/** A card over the grid: a title, rows with the selected one marked (up to seven, around it), and a notice. */
@Composable
private fun MultiViewChoices(title: String, rows: List<String>, selected: Int, notice: String?) {
    Box(Modifier.fillMaxSize().background(AxisColors.background.copy(alpha = 0.48f)), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(min = 230.dp, max = 320.dp)
                .tvPanel(RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(title, color = AxisColors.textPrimary, fontSize = 16.sp, fontFamily = axisBodyFontFamily)
            // Shows a window of seven rows around the selection, clamped at both ends. With 20
            // rows, selected 10 gives rows 7–13, selected 1 gives rows 0–6, and selected 19 gives
            // rows 13–19. With 5 rows the window starts at 0.
            val first = (selected - 3).coerceIn(0, (rows.size - 7).coerceAtLeast(0))
            rows.withIndex().drop(first).take(7).forEach { (index, row) ->
                Text(
                    text = row,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (index == selected) AxisColors.surfaceFocused else AxisColors.surface, RoundedCornerShape(7.dp))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = if (index == selected) AxisColors.blueSoft else AxisColors.textSecondary,
                    fontSize = 14.sp,
                    fontFamily = axisBodyFontFamily,
                    maxLines = 1,
                )
            }
            if (notice != null) {
                // The notice sits under the rows in the warning colour.
                Text(notice, color = AxisColors.warning, fontSize = 13.sp, fontFamily = axisBodyFontFamily)
            }
        }
    }
}

@Composable
private fun MultiViewPane(player: Player) {
    // Binds the view to the player through the remembered binding.
    val binding = rememberPlayerViewBinding()
    // The player is attached only in factory, which runs once for each composed AndroidView.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                binding.attach(this, player)
                // With no controller and no focus, key events stay with the grid's key handler.
                useController = false
                isFocusable = false
                isFocusableInTouchMode = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Category settings are written under the context owner's service id, the same key ReadyTvShell
 * uses to read personalization.
 */
internal suspend fun setGuideCategoryHidden(repository: SettingsRepository, context: LiveTvGuideContext, category: String, hidden: Boolean) =
    repository.setCategoryHidden(context.owner.serviceId, category, hidden)

internal suspend fun setGuideCategoriesHidden(repository: SettingsRepository, context: LiveTvGuideContext, categories: Set<String>, hidden: Boolean) =
    repository.setCategoriesHidden(context.owner.serviceId, categories, hidden)

/**
 * complete receives the repository's boolean result; expected is passed to the repository along
 * with the new order.
 */
internal suspend fun setGuideCategoryCustomOrder(
    complete: (Boolean) -> Unit,
    repository: SettingsRepository,
    context: LiveTvGuideContext,
    orderedCategories: List<String>,
    expected: CategoryPersonalization,
) = complete(repository.setCategoryCustomOrder(context.owner.serviceId, orderedCategories, expected))

/**
 * The sort mode is stored under the owner's service id.
 */
internal suspend fun setGuideCategorySortMode(repository: SettingsRepository, context: LiveTvGuideContext, sortMode: CategorySortMode) =
    repository.setCategorySortMode(context.owner.serviceId, sortMode)

/**
 * complete receives the repository's boolean result from restoring defaults against the expected
 * personalization.
 */
internal suspend fun restoreGuideCategoryDefaults(
    complete: (Boolean) -> Unit,
    repository: SettingsRepository,
    context: LiveTvGuideContext,
    expected: CategoryPersonalization,
) = complete(repository.restoreCategoryDefaults(context.owner.serviceId, expected))

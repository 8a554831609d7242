/*
 * Top-level helpers for a live-TV screen, split out of one large composable and fed its state
 * holders as parameters. They render the program reminder card, launch settings-repository writes
 * on a supplied coroutine scope, and prefetch EPG data for channels a search is likely to return.
 * Many of them check the current guide context, screen or reminder request before acting, so a
 * callback from an outdated context does nothing. Playback teardown always goes through
 * readyTvShellForgetServicePlayback before diagnostics open or a service removal result is
 * passed on.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLocale
import androidx.media3.common.Player
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider

/** Search terms that put sports categories ahead of local ones when prefetching EPG for search candidates. */
private val FAST_LANE_SPORTS_TERMS = setOf(
    "nfl",
    "nba",
    "mlb",
    "nhl",
    "ncaa",
    "football",
    "basketball",
    "baseball",
    "hockey",
    "soccer",
    "wrestling",
    "aew",
    "wwe",
    "ufc",
    "boxing",
)

/**
 * Draws the reminder card only when a prompt exists and its (kind, startTimestamp) pair is not in
 * the hidden set, so hiding one prompt does not hide a later prompt with a different start time.
 * The card is enabled only when eligible is true and overlayOpen is false. The subtitle joins a
 * remaining-time label with the start time in the current locale. startTimestamp is in seconds and
 * is multiplied by 1000 for Date, so 1700000000 becomes 1700000000000 ms.
 */
@Composable
internal fun ShellReminderCard(
    reminderPrompt: MutableState<AxisReminderPrompt?>,
    hiddenPromptKeys: MutableState<Set<Pair<AxisReminderPromptKind, Long>>>,
    reminderCardPresentation: ReminderCardPresentation,
    overlayOpen: Boolean,
    reminderClockMillis: MutableLongState,
    eligible: Boolean,
) {
    val prompt = readReminderPrompt(reminderPrompt)
    if (prompt != null && (prompt.kind to prompt.startTimestamp) !in readHiddenPromptKeys(hiddenPromptKeys)) {
        // When reminderCardContent returns null, nothing is drawn. The STARTED kind is passed as a
        // flag, so started and upcoming prompts share one card layout.
        reminderCardContent(prompt.reminders, prompt.kind == AxisReminderPromptKind.STARTED)?.let { content ->
            ProgramReminderCard(reminderCardPresentation, eligible && !overlayOpen, content.heading, content.programTitle, content.channelName, "${reminderRemainingLabel(content.startTimestamp, readReminderClockMillis(reminderClockMillis) / 1000L)} · ${SimpleDateFormat("h:mm a", LocalLocale.current.platformLocale).format(Date(content.startTimestamp * 1000L))}", content.additionalCount)
        }
    }
}
/**
 * Runs the lineup save in a coroutine on the given scope. The trailing let {} drops the returned
 * Job, so callers get Unit and cannot cancel or await the work.
 */
internal fun launchToggleChannelFavorite(scope: CoroutineScope, repository: SettingsRepository, accountScope: String, guideChannels: List<AxisChannel>, playbackSession: PlaybackSession, activeGuideContext: State<LiveTvGuideContext?>, context: LiveTvGuideContext, callbackEpoch: Int, navigation: LiveTvNavigation, channelKey: ServiceChannelKey, sessionEpoch: MutableIntState, liveChannel: AxisChannel, expected: SavedFavoriteLineup, onResult: (Boolean?) -> Unit) = scope.launch { toggleChannelFavorite(repository, accountScope, liveChannel, guideChannels, expected, onResult, playbackSession, activeGuideContext, context, callbackEpoch, navigation, channelKey, sessionEpoch) }.let {}
/**
 * A codec change is forwarded only while ownsPlaybackCallbacks confirms this context
 * and generation still own playback. Late reports from a replaced context are dropped.
 */
private fun forwardVideoCodecChange(onVideoCodecChange: (String?) -> Unit, playbackSession: PlaybackSession, activeGuideContext: State<LiveTvGuideContext?>, context: LiveTvGuideContext, epgRefreshGeneration: Int, navigation: LiveTvNavigation, channelKey: ServiceChannelKey, epgRefreshGeneration2: MutableIntState, codec: String?) { if (ownsPlaybackCallbacks(playbackSession, activeGuideContext, context, epgRefreshGeneration, navigation, channelKey, epgRefreshGeneration2)) onVideoCodecChange(codec) }
/**
 * Applies the drawer reveal flag before selecting the service, so selection happens with the
 * drawer already in its requested state.
 */
internal fun browseDrawerService(guideNavigation: GuideDrawerNavigation, drawerOpen: MutableState<Boolean>, serviceId: String, reveal: Boolean) { writeOpenState(drawerOpen, reveal); guideNavigation.selectService(serviceId) }
internal fun retryGuideService(onSwitchService: (String) -> Unit, context: LiveTvGuideContext) { onSwitchService(context.owner.serviceId) }
/**
 * Saves the guide position only when the guide screen is showing, the service is loaded, this
 * exact context instance (by reference) is the active one, and it is still active. A scroll from a
 * stale or background context cannot overwrite the saved position.
 */
internal fun saveGuidePosition(ready: LiveTvServiceSession.LoadState.Ready?, activeGuideContext: State<LiveTvGuideContext?>, context: LiveTvGuideContext, navigation: LiveTvNavigation, activeScreen: MutableState<AxisScreen>, position: LiveTvNavigation.GuidePosition) = Unit.also { if (readScreen(activeScreen) == AxisScreen.GUIDE && ready != null && activeGuideContext.value === context && context.isActive) navigation.rememberPosition(serviceId = context.owner.serviceId, position = position) }

// Prefetches EPG for the channels a search query is likely to surface.
internal fun prefetchSearchCandidateEpg(serviceId: String, context: LiveTvGuideContext, focusedChannel: AxisChannel, visibleChannels: List<AxisChannel>, searchIndex: AxisSearchIndex, hiddenCategories: Set<String>, provider: XtreamLiveTvProvider, database: EpgCacheDatabase, rawQuery: String) {
    // Search candidates are chosen from the normalized text, but searchChannels below still
    // receives the raw query.
    val normalized = normalizeAxisSearchText(rawQuery)
    // Queries shorter than two normalized characters prefetch nothing, so "n" is skipped and "nf"
    // proceeds.
    if (normalized.length < 2) return
    // Insertion order sets priority, and putIfAbsent keeps a channel at its first,
    // highest-priority position when later sources repeat it.
    val channels = LinkedHashMap<String, AxisChannel>()
    fun addCandidate(channel: AxisChannel?) {
        if (channel != null) channels.putIfAbsent(channel.id.value, channel)
    }
    // The focused channel only counts when the search is in the service that owns this guide
    // context. Otherwise an empty id is used here and in the search call.
    if (serviceId == context.owner.serviceId) addCandidate(focusedChannel)
    visibleChannels.take(6).forEach { addCandidate(it) }
    val preferredCategories = buildSet {
        // A blank category root is treated as absent, so no empty category enters the preferred
        // set.
        searchIndex.categoryRootForChannel(focusedChannel.id.value.takeIf { serviceId == context.owner.serviceId } ?: "").ifBlank { null }?.let { add(it) }
        visibleChannels.take(12).forEach { channel ->
            searchIndex.categoryRootForChannel(channel.id.value).ifBlank { null }?.let { add(it) }
        }
    }
    // Adds up to 16 search hits, ranked with the preferred categories gathered from the focused
    // channel and the first 12 visible ones.
    searchIndex.searchChannels(rawQuery, hiddenCategories, focusedChannel.id.value.takeIf { serviceId == context.owner.serviceId } ?: "", preferredCategories, 16).forEach { addCandidate(it.channel) }
    // The sports ordering applies only when the whole normalized query exactly matches a listed
    // term, such as "nba". A query like "nba finals" uses the local-first order instead. Either
    // way, at most 18 channels are added.
    searchIndex.channelsForCategoryTokens(if (normalized in FAST_LANE_SPORTS_TERMS) listOf("sport", "local", "network") else listOf("local", "sport", "entertain", "news", "network"), 18).forEach { addCandidate(it) }
    // Caps EPG requests at 32, taken in priority order: focused channel, first six visible, search
    // hits, then category channels.
    channels.values.take(32).forEach {
        requestChannelEpg(context, provider, database, it)
    }
}
/**
 * Closes the drawer before closing settings.
 */
internal fun closeDrawerThenSettings(closeSettings: () -> Unit, drawerOpen: MutableState<Boolean>) = Unit.also {
    writeOpenState(drawerOpen, false)
    closeSettings()
}
/**
 * Clears playback state for the context's owning service before diagnostics open for that same
 * service id.
 */
private fun openServiceDiagnostics(context: LiveTvGuideContext, onOpenDiagnostics: (String) -> Unit, guideNavigation: LiveTvNavigation, activateLocalServiceForEpg: (String?) -> Unit, playbackSession: PlaybackSession, exoPlayer: Player, connectedSources: List<Player>, saveLastSelectedChannel: () -> Unit, pendingVodPlayback: (Int?) -> Unit, vodQueueRestoreDisposition: (Float) -> Unit, settingsVisible: MutableState<AxisScreen>, playlistDetailOpen: MutableState<List<AxisChannel?>>, activeTrialSeconds: MutableIntState, xtreamDeepLink: MutableState<Boolean>, xtreamReplaceExisting: MutableState<Boolean>) = Unit.also {
    readyTvShellForgetServicePlayback(guideNavigation, activateLocalServiceForEpg, playbackSession, exoPlayer, connectedSources, saveLastSelectedChannel, pendingVodPlayback, vodQueueRestoreDisposition, settingsVisible, playlistDetailOpen, activeTrialSeconds, xtreamDeepLink, xtreamReplaceExisting, context.owner.serviceId)
    onOpenDiagnostics(context.owner.serviceId)
}
/**
 * Closes the drawer, returns the rail focus from the settings action, then adds one to the value
 * held in guideRefresh.
 */
internal fun returnFromSettings(guideNavigation: GuideDrawerNavigation, drawerOpen: MutableState<Boolean>, guideRefresh: MutableIntState) = Unit.also {
    writeBooleanState(drawerOpen, false)
    guideNavigation.returnFromAction(GuideDrawerNavigation.RailEntry.Action.SETTINGS)
    setGuideRefresh(guideRefresh, readGuideRefresh(guideRefresh)+1)
}
/**
 * Fire-and-forget hide or show of a single category. The Job is discarded, like the other
 * launchers here.
 */
internal fun launchSetCategoryHidden(scope: CoroutineScope, repository: SettingsRepository, context: LiveTvGuideContext, category: String, hidden: Boolean) = scope.launch { setGuideCategoryHidden(repository, context, category, hidden) }.let {}
internal fun launchSetCategoriesHidden(scope: CoroutineScope, repository: SettingsRepository, context: LiveTvGuideContext, categories: Set<String>, hidden: Boolean) = scope.launch { setGuideCategoriesHidden(repository, context, categories, hidden) }.let {}
/**
 * The reorder passes the personalization the caller expects to replace. The outcome reaches the
 * caller only through complete, because the launch itself returns Unit.
 */
internal fun launchSetCategoryCustomOrder(scope: CoroutineScope, repository: SettingsRepository, context: LiveTvGuideContext, orderedCategories: List<String>, expected: CategoryPersonalization, complete: (Boolean) -> Unit) = scope.launch { setGuideCategoryCustomOrder(complete, repository, context, orderedCategories, expected) }.let {}
internal fun launchSetCategorySortMode(scope: CoroutineScope, repository: SettingsRepository, context: LiveTvGuideContext, sortMode: CategorySortMode) = scope.launch { setGuideCategorySortMode(repository, context, sortMode) }.let {}
/**
 * Like the reorder launcher, but with no new ordering. The outcome is reported only through
 * complete.
 */
internal fun launchRestoreCategoryDefaults(scope: CoroutineScope, repository: SettingsRepository, context: LiveTvGuideContext, expected: CategoryPersonalization, complete: (Boolean) -> Unit) = scope.launch { restoreGuideCategoryDefaults(complete, repository, context, expected) }.let {}
/**
 * Playback state for the service is cleared only when the removal completed. onResult is called in
 * every case, including failure, with the message passed through unchanged.
 */
internal fun removeTvServiceAndForgetPlayback(onRemoveRegisteredService: (String, (Boolean, String?) -> Unit) -> Unit, guideNavigation: LiveTvNavigation, activateLocalServiceForEpg: (String?) -> Unit, playbackSession: PlaybackSession, exoPlayer: Player, secondaryPlayers: List<Player>, clearMultiViewObserver: () -> Unit, setForced: (Int?) -> Unit, setVolume: (Float) -> Unit, screen: MutableState<AxisScreen>, multiViewChannels: MutableState<List<AxisChannel?>>, multiViewFocus: MutableIntState, browsePadOpen: MutableState<Boolean>, lineupReviewOpen: MutableState<Boolean>, serviceId: String, onResult: (Boolean, String?) -> Unit) { onRemoveRegisteredService(serviceId) { completed, message -> if (completed) { readyTvShellForgetServicePlayback(guideNavigation, activateLocalServiceForEpg, playbackSession, exoPlayer, secondaryPlayers, clearMultiViewObserver, setForced, setVolume, screen, multiViewChannels, multiViewFocus, browsePadOpen, lineupReviewOpen, serviceId) }; onResult(completed, message) } }
internal fun watchRequestedReminder(context: LiveTvGuideContext, serviceId: String, prompt: AxisReminderPrompt, reminderPlaybackRequest: State<Triple<LiveTvGuideContext, String, AxisReminderPrompt?>?>, reminderOverlayOpenedAt: MutableState<Long?>, playbackSession: PlaybackSession, guideChannels: List<AxisChannel>, scope: CoroutineScope, repository: SettingsRepository, accountScope: String, reminderPrompt: MutableState<AxisReminderPrompt?>, reminderInProgress: MutableState<Boolean>, settingsOpen: MutableState<Boolean>, screen: MutableState<AxisScreen>, exoPlayer: Player, secondaryPlayers: List<Player>, clearMultiViewObserver: () -> Unit, setForced: (Int?) -> Unit, setVolume: (Float) -> Unit, multiViewChannels: MutableState<List<AxisChannel?>>, multiViewFocus: MutableIntState, guideNavigation: LiveTvNavigation, guideServiceId: String, playingKey: ServiceChannelKey, channelIndex: MutableIntState, browsePadOpen: MutableState<Boolean>, sessionEpoch: MutableIntState, reminder: AxisProgramReminder) = Unit.also {
    // The reminder is used only if the pending playback request still equals this exact (context,
    // serviceId, prompt) triple. A request that was replaced or cleared makes this a no-op.
    val cause = reminder.takeIf { readReminderPlaybackRequest(reminderPlaybackRequest) == Triple(context, serviceId, prompt) }
    if (cause != null) {
        // The reminder overlay is cleared before watching starts, so it does not stay over
        // the new playback.
        setReminderOverlayOpenedAt(reminderOverlayOpenedAt, null)
        readyTvShellWatchReminder(playbackSession, guideChannels, scope, repository, accountScope, reminderPrompt, reminderInProgress, settingsOpen, screen, exoPlayer, secondaryPlayers, clearMultiViewObserver, setForced, setVolume, multiViewChannels, multiViewFocus, guideNavigation, guideServiceId, playingKey, channelIndex, browsePadOpen, sessionEpoch, prompt, cause)
    }
}
/**
 * Uses the same triple guard as the watch path. When it matches, the overlay is cleared and the
 * prompt is dismissed instead of played.
 */
internal fun dismissRequestedReminder(context: LiveTvGuideContext, serviceId: String, prompt: AxisReminderPrompt, reminderPlaybackRequest: State<Triple<LiveTvGuideContext, String, AxisReminderPrompt?>?>, reminderOverlayOpenedAt: MutableState<Long?>, scope: CoroutineScope, remindedStartsMs: MutableState<Set<Long>>, reminderPrompt: MutableState<AxisReminderPrompt?>, repository: SettingsRepository, accountScope: String) = Unit.also { if (readReminderPlaybackRequest(reminderPlaybackRequest) == Triple(context, serviceId, prompt)) { setReminderOverlayOpenedAt(reminderOverlayOpenedAt, null); readyTvShellDismissReminderPrompt(scope, remindedStartsMs, reminderPrompt, repository, accountScope, prompt) } }

/*
 * Turns each Live playback key event into changes on caller-owned Compose state holders and calls
 * to the playback callbacks. The handler is a function from KeyEvent to Boolean. handleKey checks
 * layers in a fixed priority order, and the first layer that claims a key returns. That order is:
 * Back, a favorite move being saved, the favorite confirmation, stream details, Info, the Quick
 * Controls shortcut row, the quick menu's Right and Left keys, the Controls layer, the open
 * channel list, the lineup card, Update entry, and finally plain playback keys. Outside the
 * channel list, OK presses run through FullscreenOkPress, so a tap or hold is acted on only at
 * key-up. The channel list's OK long-press runs as a coroutine in the given scope, and its Job is
 * kept so a later press or the matching key-up can cancel it.
 */
package net.zendalor.iptv.dev.ui

import android.os.SystemClock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannel
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.update.UpdateBannerAccess
import net.zendalor.iptv.dev.update.UpdateEntryKey
import net.zendalor.iptv.dev.update.enterUpdateFromPlayback

/**
 * Routes Live playback key events: Back, the favorite confirmation, stream details, Quick Controls,
 * the quick menu, Update entry, the OK tap/hold gesture and channel browsing.
 */
internal class PlaybackKeyHandler(
  private val interactionEnabled: Boolean,
  private val fullscreenOk: FullscreenOkPress,
  private val backKeys: PlaybackBackKeyGate,
  private val onConfirmFavoriteEdit: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
  private val channel: AxisChannel,
  private val recentSelection: ServiceChannel?,
  private val onRecentChannel: (ServiceChannelKey) -> Unit,
  private val multiViewConnectionLimit: Int,
  private val favoriteChannels: List<AxisChannel>,
  private val recent: List<ServiceChannel>,
  private val channelBrowserChannels: List<AxisChannel>,
  private val onChannelUp: () -> Unit,
  private val onChannelDown: () -> Unit,
  private val quickMenuNavigation: PlaybackQuickMenuNavigation,
  private val quickDestinations: List<QuickMenuDestination>,
  private val quickMenuVisible: Boolean,
  private val browseContext: Any,
  private val scope: CoroutineScope,
  private val quickMenuChannel: AxisChannel?,
  private val onChannelBrowserHighlight: (AxisChannel) -> Unit,
  private val canShowLineupCard: Boolean,
  private val lineupShortcut: LineupNoticeShortcut,
  private val lineupNotice: LineupNotice?,
  private val updateAccess: UpdateBannerAccess,
  private val liveFavoriteFeedbackVisible: Boolean,
  private val onGuide: () -> Unit,
  private val onPreviousChannel: () -> Unit,
  private val browserChannel: AxisChannel?,
  private val playbackKey: ServiceChannelKey,
  private val onSelectChannelFromBrowser: (AxisChannel) -> Unit,
  private val onRetuneCurrent: () -> Unit,
  private val savedFavoriteLineup: SavedFavoriteLineup,
  private val favoriteConfirmationVisible: Boolean,
  private val streamDetailsVisible: MutableState<Boolean>,
  private val quickMenuMoveMode: MutableState<Boolean>,
  private val channelBrowserVisible: MutableState<Boolean>,
  private val infoVisible: MutableState<Boolean>,
  private val quickMenuMoveSaving: MutableState<Boolean>,
  private val favoriteEdit: MutableState<SavedFavoriteLineup?>,
  private val favoriteConfirmIndex: MutableIntState,
  private val quickMenuOkLongPressJob: MutableState<Job?>,
  private val quickMenuOkLongPressTriggered: MutableState<Boolean>,
  private val quickMenuConsumeOkUp: MutableState<Boolean>,
  private val favoriteReorder: FavoriteReorderSession,
  private val latestFavoriteChannels: State<List<AxisChannel>>,
  private val quickMenuChannels: MutableState<List<AxisChannel>>,
  private val quickMenuIndex: MutableIntState,
  private val actionIndex: MutableIntState,
  private val recentIndex: MutableIntState,
  private val channelInfoDismissed: MutableState<Boolean>,
  private val channelBrowserLogoNetworkEnabled: MutableState<Boolean>,
  private val channelNotices: RoutineNotificationPresentation,
  private val quickMenuServiceNames: Map<String, String>,
  private val onBrowseQuickMenuService: (String) -> Unit,
  private val onMultiView: () -> Unit,
  private val onSettings: () -> Unit,
  private val remindersAvailable: Boolean,
  private val onReminders: () -> Unit,
  private val lineupMenu: LineupNotice?,
  private val quickMenuNotice: MutableState<String?>,
  private val quickMenuNoticeNonce: MutableIntState,
  private val liveFocusRequester: FocusRequester,
  private val channelBrowserIndex: MutableIntState,
  private val channelBrowserNonce: MutableIntState,
  private val playbackReady: MutableState<Boolean>,
  private val quickControlSelection: MutableState<QuickMenuDestination?>,
  private val onFavoriteOrderChanged: (
    SavedFavoriteLineup,
    List<String>,
    (Boolean) -> Unit
  ) -> Unit,
  private val quickMenuLineupBase: MutableState<SavedFavoriteLineup>,
  private val quickMenuOrderSave: MutableState<
    (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit
  >,
  private val quickMenuOkPressDownTime: MutableState<Long?>,
  private val browsingMyChannels: Boolean,
  private val latestBrowseContext: State<Any>,
  private val snappedFavoriteSlots: Map<String, Int>,
  private val infoNonce: MutableIntState,
  private val finalFailure: MutableState<String?>,
  private val lastQuickBrowserMoveAtMs: MutableState<Long>,
  private val playbackSession: PlaybackSession,
  private val isPlaybackCurrent: () -> Boolean,
  private val callbackCandidatePosition: Int,
  private val callbackAttemptNonce: Int,
  private val candidateOrderPosition: MutableIntState,
  private val attemptNonce: MutableIntState,
) : (KeyEvent) -> Boolean {
  // Compose supplies the wrapped event, and only the native Android event is used. Returning true
  // consumes the key so it does not reach other key handlers.
  override fun invoke(keyEvent: KeyEvent): Boolean = handleKey(keyEvent.nativeKeyEvent)

  // Returns true when some layer claimed the key. It returns false only when interaction is
  // disabled or a plain playback key matches none of the handled codes. Every branch returns
  // early, so the order of the checks below sets which overlay sees a key first; moving a check
  // changes that priority.
  fun handleKey(event: android.view.KeyEvent): Boolean {
    // With interaction disabled nothing is consumed and no press or overlay state is touched, so
    // the event stays available to other handlers.
    if (!interactionEnabled) return false
    // Any key other than OK, or a canceled event of any kind, clears the pending fullscreen OK
    // press. A press interrupted by another key therefore cannot complete on a later OK up.
    if (
      (event.keyCode != android.view.KeyEvent.KEYCODE_DPAD_CENTER &&
        event.keyCode != android.view.KeyEvent.KEYCODE_ENTER) ||
        event.isCanceled
    ) {
      fullscreenOk.clear()
    }
    // Back is resolved before every overlay check, so all overlays share one Back gate. Both down
    // and up are consumed, repeats included.
    if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
      when (event.action) {
        // On down, the gate records the action Back would take for the overlays visible right now,
        // along with the repeat count, so it can tell a fresh press from a held one.
        android.view.KeyEvent.ACTION_DOWN ->
          backKeys.onDown(
            currentBackAction(
              favoriteConfirmationVisible,
              quickMenuVisible,
              streamDetailsVisible,
              quickMenuMoveMode,
              channelBrowserVisible,
              infoVisible,
              quickMenuMoveSaving,
            ),
            event.repeatCount,
          )
        // On up, the gate is asked again with the overlay state at that moment. Its answer is
        // passed to handleBack together with every state holder that handleBack may reset.
        android.view.KeyEvent.ACTION_UP ->
          handleBack(
            quickMenuNavigation,
            onGuide,
            favoriteEdit,
            favoriteConfirmIndex,
            fullscreenOk,
            quickMenuOkLongPressJob,
            quickMenuOkLongPressTriggered,
            quickMenuConsumeOkUp,
            quickMenuMoveSaving,
            quickMenuChannel,
            favoriteReorder,
            quickMenuMoveMode,
            latestFavoriteChannels,
            quickMenuChannels,
            quickMenuIndex,
            actionIndex,
            recentIndex,
            channelInfoDismissed,
            streamDetailsVisible,
            channelBrowserVisible,
            channelBrowserLogoNetworkEnabled,
            infoVisible,
            backKeys.onUp(
              currentBackAction(
                favoriteConfirmationVisible,
                quickMenuVisible,
                streamDetailsVisible,
                quickMenuMoveMode,
                channelBrowserVisible,
                infoVisible,
                quickMenuMoveSaving,
              )
            ),
          )
      }
      return true
    }
    // While a reordered favorite lineup is being saved, every other key is swallowed, so the quick
    // channel list and index cannot change under the save.
    if (quickMenuMoveSaving.value && event.keyCode != android.view.KeyEvent.KEYCODE_BACK) return true

    // The confirmation consumes every key; only a completed OK tap on the
    // confirming option applies the edit.
    favoriteEdit.value?.let { dialogLineup ->
      when {
        // An OK press here is tracked against the lineup paired with the selected option index, so
        // the press belongs to that option. Any completed tap closes the dialog, whichever option
        // was chosen.
        event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
          event.keyCode == android.view.KeyEvent.KEYCODE_ENTER -> {
          val result = completedOk(
            event,
            fullscreenOk,
            dialogLineup to favoriteConfirmIndex.intValue,
          )
          if (result == FullscreenOkPress.Gesture.TAP) {
            // Index 1 is the confirming option, on the right, and index 0 the other; only index 1
            // calls onConfirmFavoriteEdit.
            val confirmed = favoriteConfirmIndex.intValue == 1
            favoriteEdit.value = null
            if (confirmed) {
              // The second argument to membershipResult is true when the lineup's ids did not
              // contain the channel before the edit, meaning the edit adds it. The Boolean the
              // callback receives is passed through as the third argument.
              onConfirmFavoriteEdit(
                channel,
                dialogLineup,
              ) {
                channelNotices.membershipResult(
                  channel.displayName,
                  !dialogLineup.ids.contains(channel.id.value),
                  it,
                )
              }
            }
          }
        }
        // Only the first down of Left or Right changes the option, Left to 0 and Right to 1. Other
        // keys, repeats and ups are consumed with no effect.
        event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0 ->
          when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> favoriteConfirmIndex.intValue = 0
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> favoriteConfirmIndex.intValue = 1
          }
      }
      return true
    }

    // Stream details has two rows. When actionIndex is below 0, neither row is focused. When
    // actionIndex is 0 or more, the shortcut row is focused; when recentIndex is also 0 or more,
    // the recent-channel row beneath it is focused instead.
    if (streamDetailsVisible.value) {
      if (actionIndex.intValue >= 0 &&
          (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {
        // The recent row takes precedence when it is focused. A null recentSelection, or an
        // actionIndex past the end of quickShortcuts, gives no selection; OK is then swallowed and
        // never fed to the press tracker.
        val keyedSelection =
          if (recentIndex.intValue >= 0) {
            recentSelection?.key
          } else {
            quickShortcuts.getOrNull(actionIndex.intValue)
          }
        // The selection object itself is the press target, so the down and the up must both land
        // on the same item for a tap to count.
        if (keyedSelection != null &&
            completedOk(event, fullscreenOk, keyedSelection) == FullscreenOkPress.Gesture.TAP) {
          when (keyedSelection) {
            is ServiceChannelKey -> {
              streamDetailsVisible.value = false
              onRecentChannel(keyedSelection)
            }
            // Multi-view needs at least two connections and two favorites.
            is QuickMenuDestination.Action ->
              if (keyedSelection != QuickMenuDestination.Action.MULTI_VIEW ||
                (multiViewConnectionLimit >= 2 && favoriteChannels.size >= 2)) {
                // The details close only when the shortcut will actually run. A blocked
                // Multi-view, for example with a connection limit of 1 or a single favorite,
                // leaves the details open and does nothing.
                streamDetailsVisible.value = false
                activateQuickControl(
                  serviceNames = quickMenuServiceNames,
                  navigation = quickMenuNavigation,
                  onBrowseService = onBrowseQuickMenuService,
                  connectionLimit = multiViewConnectionLimit,
                  favoriteChannels = favoriteChannels,
                  onMultiView = onMultiView,
                  onSettings = onSettings,
                  remindersAvailable = remindersAvailable,
                  onReminders = onReminders,
                  lineupMenu = lineupMenu,
                  onGuide = onGuide,
                  updateAccess = updateAccess,
                  quickMenuNotice = quickMenuNotice,
                  quickMenuNoticeNonce = quickMenuNoticeNonce,
                  liveFocusRequester = liveFocusRequester,
                  destination = keyedSelection,
                )
              }
          }
        }
        // While either row is focused, every OK event is consumed, whether or not it completed a
        // tap.
        return true
      }
      // Row navigation reacts only to the first down of a key, so holding a direction moves one
      // step.
      if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
        when (event.keyCode) {
          android.view.KeyEvent.KEYCODE_DPAD_UP -> {
            fullscreenOk.clear()
            // Up leaves one level per press: from the recent row to the shortcut row, and from the
            // shortcut row to no focus.
            if (recentIndex.intValue >= 0) recentIndex.intValue = -1 else actionIndex.intValue = -1
            return true
          }
          android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
            fullscreenOk.clear()
            when {
              // Down enters the shortcut row, then the recent row, but only when there are recent
              // channels. At the bottom row Down does nothing but is still consumed.
              actionIndex.intValue < 0 -> actionIndex.intValue = 0
              recent.isNotEmpty() && recentIndex.intValue < 0 -> recentIndex.intValue = 0
            }
            return true
          }
          android.view.KeyEvent.KEYCODE_DPAD_LEFT,
          android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (actionIndex.intValue >= 0) {
              fullscreenOk.clear()
              val direction = if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
              if (recentIndex.intValue >= 0) {
                // Steps one place and clamps at the ends. For example, with three recents at index
                // 2, Right stays at 2. An empty recent list has lastIndex -1, and coerceAtLeast(0)
                // keeps the range valid, because coerceIn(0, -1) would throw.
                recentIndex.intValue = (recentIndex.intValue + direction).coerceIn(0, recent.lastIndex.coerceAtLeast(0))
              } else {
                // The shortcut index clamps to quickShortcuts, which must be non-empty for this
                // range to be valid.
                actionIndex.intValue = (actionIndex.intValue + direction).coerceIn(0, quickShortcuts.lastIndex)
              }
              return true
            }
          }
        }
      }
      // Ups and other non-down actions are consumed, so nothing behind the details reacts to them.
      if (event.action != android.view.KeyEvent.ACTION_DOWN) return true
      when (event.keyCode) {
        // Channel keys act only on the first down. Without browser channels, onChannelUp is called
        // directly; otherwise the details close and the step goes to moveChannelBrowser.
        android.view.KeyEvent.KEYCODE_CHANNEL_UP -> if (event.repeatCount == 0) {
          if (channelBrowserChannels.isEmpty()) onChannelUp()
          else {
            streamDetailsVisible.value = false
            moveChannelBrowser(
              channelBrowserChannels,
              onChannelBrowserHighlight,
              channelBrowserIndex,
              channelBrowserVisible,
              infoVisible,
              channelBrowserNonce,
              channel,
              1,
            )
          }
        }
        android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> if (event.repeatCount == 0) {
          if (channelBrowserChannels.isEmpty()) onChannelDown()
          else {
            streamDetailsVisible.value = false
            moveChannelBrowser(
              channelBrowserChannels,
              onChannelBrowserHighlight,
              channelBrowserIndex,
              channelBrowserVisible,
              infoVisible,
              channelBrowserNonce,
              channel,
              -1,
            )
          }
        }
        // A fresh OK or Info press closes the details.
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER,
        android.view.KeyEvent.KEYCODE_INFO ->
          if (event.repeatCount == 0) streamDetailsVisible.value = false
      }
      return true
    }
    // Info opens stream details with no row focused, and only on a first down once playback is
    // ready. It hides the info banner and resets channelInfoDismissed. Every Info event is
    // consumed either way.
    if (event.keyCode == android.view.KeyEvent.KEYCODE_INFO) {
      if (event.action == android.view.KeyEvent.ACTION_DOWN &&
        event.repeatCount == 0 &&
        playbackReady.value) {
        infoVisible.value = false
        actionIndex.intValue = -1
        recentIndex.intValue = -1
        channelInfoDismissed.value = false
        streamDetailsVisible.value = true
      }
      return true
    }
    // In the Controls layer with a shortcut selected, Left and Right move along quickShortcuts and
    // clamp at both ends; for example, Left on the first shortcut stays put. These keys never
    // reach the quick menu's own Left and Right handling below.
    if (quickMenuNavigation.layer == PlaybackQuickMenuNavigation.Layer.CONTROLS &&
      quickControlSelection.value in quickShortcuts &&
      (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
        event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT)
    ) {
      if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
        val offset = if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
        val current = quickShortcuts.indexOf(quickControlSelection.value)
        quickControlSelection.value = quickShortcuts[(current + offset).coerceIn(0, quickShortcuts.lastIndex)]
      }
      return true
    }

    // rightKey receives every Right event and decides itself whether to claim it. Its consume flag
    // is false during a favorite move or save. When it returns false, Right falls through to the
    // later checks.
    if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT &&
      quickMenuNavigation.rightKey(
        downTime = event.downTime,
        actionDown = event.action == android.view.KeyEvent.ACTION_DOWN,
        repeatCount = event.repeatCount,
        cancelled = event.isCanceled,
        allowRetreat = !quickMenuMoveMode.value && !quickMenuMoveSaving.value,
      )
    ) {
      return true
    }

    when (event.keyCode) {
      android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
        // The layer is sampled before leftKey, so the press that turned CLOSED into CHANNELS can
        // be told apart from Left inside a menu that is already open.
        val before = quickMenuNavigation.layer
        quickMenuNavigation.leftKey(
          downTime = event.downTime,
          actionDown = event.action == android.view.KeyEvent.ACTION_DOWN,
          repeatCount = event.repeatCount,
          cancelled = event.isCanceled,
          allowAdvance = !quickMenuMoveMode.value && !quickMenuMoveSaving.value,
        )
        if (
          before == PlaybackQuickMenuNavigation.Layer.CLOSED &&
          quickMenuNavigation.layer == PlaybackQuickMenuNavigation.Layer.CHANNELS
        ) {
          // openQuickMenu receives the playing channel as its anchor, along with the list, index,
          // lineup-base and order-save holders. It is called only on the opening transition, so
          // later Left presses leave the list as it is.
          openQuickMenu(
            favoriteReorder = favoriteReorder,
            browserChannels = channelBrowserChannels,
            savedLineup = savedFavoriteLineup,
            onMembershipChanged = onFavoriteOrderChanged,
            onChannelHighlight = onChannelBrowserHighlight,
            browserVisible = channelBrowserVisible,
            infoVisible = infoVisible,
            quickMoving = quickMenuMoveMode,
            quickMoveSaving = quickMenuMoveSaving,
            quickChannels = quickMenuChannels,
            quickIndex = quickMenuIndex,
            quickLineupBase = quickMenuLineupBase,
            quickOrderSave = quickMenuOrderSave,
            quickAnchor = channel,
          )
        }
        // Every Left event is consumed here, so no lower layer ever handles Left.
        return true
      }
    }
    // The Controls layer consumes every key that reaches it, whether handled or not.
    if (quickMenuNavigation.layer == PlaybackQuickMenuNavigation.Layer.CONTROLS) {
      when (event.keyCode) {
        android.view.KeyEvent.KEYCODE_DPAD_UP,
        android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
          if (event.action == android.view.KeyEvent.ACTION_DOWN) {
            // An unknown selection counts as index 0. A fresh press wraps around while a held key
            // clamps. For example, with five destinations at index 4, a first Down goes to 0, but
            // a repeated Down stays at 4.
            val current = quickDestinations.indexOf(quickControlSelection.value).coerceAtLeast(0)
            val direction = if (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) -1 else 1
            val target = if (event.repeatCount == 0) {
              (current + direction + quickDestinations.size) % quickDestinations.size
            } else {
              (current + direction).coerceIn(0, quickDestinations.lastIndex)
            }
            // From the shortcut row, up goes to the destination just before
            // the shortcuts and down goes to the first destination.
            val boundary = quickDestinations.indexOf(quickShortcuts.first()) - 1
            // Branch order matters. Take destinations [Guide, Settings, S1, S2] with shortcuts S1
            // and S2: boundary is 1, so Up from S1 selects Settings and Down selects Guide. If the
            // shortcuts start the list, or are absent from it, boundary is below 0 and a shortcut
            // selection stays unchanged. Up from index 0 jumps to the first shortcut instead of
            // wrapping.
            quickControlSelection.value = when {
              quickControlSelection.value in quickShortcuts && boundary >= 0 ->
                quickDestinations[if (direction < 0) boundary else 0]
              quickControlSelection.value in quickShortcuts -> quickControlSelection.value
              current == 0 && direction < 0 -> quickShortcuts.first()
              else -> quickDestinations[target]
            }
          }
        // confirmKey decides when a press completes and returns the destination to open, or null.
        // A result that is not in quickDestinations is dropped.
        android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        android.view.KeyEvent.KEYCODE_ENTER ->
          quickMenuNavigation.confirmKey(
            downTime = event.downTime,
            actionDown = event.action == android.view.KeyEvent.ACTION_DOWN,
            repeatCount = event.repeatCount,
            selectedEntry = quickControlSelection.value,
            cancelled = event.isCanceled,
          )
            ?.takeIf { it in quickDestinations }
            ?.let { destination ->
              activateQuickControl(
                serviceNames = quickMenuServiceNames,
                navigation = quickMenuNavigation,
                onBrowseService = onBrowseQuickMenuService,
                connectionLimit = multiViewConnectionLimit,
                favoriteChannels = favoriteChannels,
                onMultiView = onMultiView,
                onSettings = onSettings,
                remindersAvailable = remindersAvailable,
                onReminders = onReminders,
                lineupMenu = lineupMenu,
                onGuide = onGuide,
                updateAccess = updateAccess,
                quickMenuNotice = quickMenuNotice,
                quickMenuNoticeNonce = quickMenuNoticeNonce,
                liveFocusRequester = liveFocusRequester,
                destination = destination,
              )
            }
      }
      return true
    }

    // With the channel list open, every key is consumed. Non-OK keys act on down only. OK pairs
    // its down and up through quickMenuOkPressDownTime rather than FullscreenOkPress.
    if (quickMenuVisible) {
      val result = when {
        event.keyCode != android.view.KeyEvent.KEYCODE_DPAD_CENTER &&
          event.keyCode != android.view.KeyEvent.KEYCODE_ENTER ->
          when (event.action) {
            android.view.KeyEvent.ACTION_DOWN -> {
              when {
                // In move mode, Up and Down shift the held favorite by one slot on every down,
                // repeats included, using the snapped favorite slots.
                quickMenuMoveMode.value ->
                  when (event.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_UP ->
                      moveFavoriteInQuickMenu(
                        browseFavorites = browsingMyChannels,
                        snapshot = snappedFavoriteSlots,
                        moveMode = quickMenuMoveMode,
                        channels = quickMenuChannels,
                        index = quickMenuIndex,
                        delta = -1,
                      )
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                      moveFavoriteInQuickMenu(
                        browseFavorites = browsingMyChannels,
                        snapshot = snappedFavoriteSlots,
                        moveMode = quickMenuMoveMode,
                        channels = quickMenuChannels,
                        index = quickMenuIndex,
                        delta = 1,
                      )
                    android.view.KeyEvent.KEYCODE_BACK ->
                      if (event.repeatCount == 0) {
                        cancelFavoriteMove(
                          quickChannel = quickMenuChannel,
                          session = favoriteReorder,
                          moveMode = quickMenuMoveMode,
                          moveSaving = quickMenuMoveSaving,
                          latestChannels = latestFavoriteChannels,
                          channels = quickMenuChannels,
                          index = quickMenuIndex,
                        )
                      }
                    else -> Unit
                  }
                event.keyCode == android.view.KeyEvent.KEYCODE_BACK -> if (event.repeatCount == 0) quickMenuNavigation.close()
                // A fresh Up goes through moveQuickMenu. A held Up instead steps one place and
                // stops at index 0, highlighting each channel it lands on; for example, a repeat
                // at index 0 leaves the index unchanged.
                event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                  if (event.repeatCount == 0) moveQuickMenu(onChannelBrowserHighlight, quickMenuChannels, quickMenuIndex, -1)
                  else {
                    val lastIndex = quickMenuChannels.value.lastIndex
                    if (quickMenuIndex.value in 1..lastIndex) {
                      quickMenuIndex.intValue -= 1
                      quickMenuChannels.value.getOrNull(quickMenuIndex.value)?.let(onChannelBrowserHighlight)
                    }
                  }
                }
                event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                  if (event.repeatCount == 0) moveQuickMenu(onChannelBrowserHighlight, quickMenuChannels, quickMenuIndex, 1)
                  else {
                    val lastIndex = quickMenuChannels.value.lastIndex
                    // The range 0 until lastIndex stops a held Down at the last channel. With an
                    // empty list lastIndex is -1, the range is empty, and nothing moves.
                    if (quickMenuIndex.value in 0 until lastIndex) {
                      quickMenuIndex.intValue += 1
                      quickMenuChannels.value.getOrNull(quickMenuIndex.value)?.let(onChannelBrowserHighlight)
                    }
                  }
                }
              }
              true
            }
            android.view.KeyEvent.ACTION_UP -> true
            else -> true
          }
        else ->
          when (event.action) {
            android.view.KeyEvent.ACTION_DOWN -> {
              if (event.repeatCount == 0) {
                // The down time identifies this press. Only an up carrying the same down time acts
                // below, so an up whose down was not recorded here is ignored.
                quickMenuOkPressDownTime.value = event.downTime
                // OK in move mode saves the new order at once and marks the up of the same press
                // to be swallowed.
                if (quickMenuMoveMode.value) {
                  saveFavoriteMove(
                    browseFavorites = browsingMyChannels,
                    quickChannel = quickMenuChannel,
                    session = favoriteReorder,
                    moveMode = quickMenuMoveMode,
                    moveSaving = quickMenuMoveSaving,
                    channels = quickMenuChannels,
                    latestChannels = latestFavoriteChannels,
                    index = quickMenuIndex,
                    quickMenuNotice = quickMenuNotice,
                    quickMenuNoticeNonce = quickMenuNoticeNonce,
                  )
                  quickMenuConsumeOkUp.value = true
                } else {
                  // Otherwise any earlier long-press job is cancelled and a new one is started.
                  // The browse context and down time are copied now, so the job can compare them
                  // with latestBrowseContext and quickMenuOkPressDownTime, which it also receives.
                  quickMenuConsumeOkUp.value = false
                  quickMenuOkLongPressTriggered.value = false
                  quickMenuOkLongPressJob.value?.cancel()
                  val downContext = browseContext
                  val downTime = event.downTime
                  quickMenuOkLongPressJob.value = scope.launch {
                    quickMenuLongPressAction(
                      downContext,
                      downTime,
                      quickMenuNavigation,
                      quickMenuChannel,
                      latestBrowseContext,
                      quickMenuOkPressDownTime,
                      browsingMyChannels,
                      snappedFavoriteSlots,
                      favoriteReorder,
                      quickMenuOkLongPressTriggered,
                      quickMenuNotice,
                      quickMenuNoticeNonce,
                      quickMenuLineupBase,
                      quickMenuOrderSave,
                      quickMenuMoveMode,
                    )
                  }
                }
              }
              true
            }
            android.view.KeyEvent.ACTION_UP -> {
              // Only the up belonging to the recorded press acts. It clears the record and cancels
              // the long-press job even when the up is canceled.
              val pressDown = quickMenuOkPressDownTime.value
              if (pressDown != null && pressDown == event.downTime) {
                quickMenuOkPressDownTime.value = null
                quickMenuOkLongPressJob.value?.cancel()
                quickMenuOkLongPressJob.value = null
                if (!event.isCanceled) {
                  // An up after a move-mode save only resets the flags.
                  if (quickMenuConsumeOkUp.value) {
                    quickMenuConsumeOkUp.value = false
                    quickMenuOkLongPressTriggered.value = false
                  } else {
                    // A short press, meaning no long-press fired and no move started, closes the
                    // menu and tunes the highlighted channel. If that channel is already playing,
                    // it bumps infoNonce and shows the info banner instead.
                    if (!quickMenuOkLongPressTriggered.value && !quickMenuMoveMode.value) {
                      quickMenuChannel?.let { selected ->
                        quickMenuNavigation.close()
                        if (selected.id != channel.id) onSelectChannelFromBrowser(selected)
                        else {
                          infoNonce.intValue += 1
                          infoVisible.value = true
                        }
                      }
                    }
                    quickMenuOkLongPressTriggered.value = false
                  }
                }
              }
              true
            }
            else -> true
          }
      }
      return result
    }

    // When the lineup card owns Up, every Up event is consumed, and only a first down opens the
    // notice. A null notice does nothing.
    if (canShowLineupCard &&
      lineupShortcut == LineupNoticeShortcut.UP &&
      event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
      if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
        lineupNotice?.open?.invoke(false)
      }
      return true
    }

    // Each key is reduced to Up, confirm or other, and enterUpdateFromPlayback decides from banner
    // visibility, input ownership, action and repeat count whether to open Update. The lambda
    // passed to open requests focus on the Live surface.
    if (
      enterUpdateFromPlayback(
        key =
          when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> UpdateEntryKey.UP
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> UpdateEntryKey.CONFIRM
            else -> UpdateEntryKey.OTHER
          },
        available = updateAccess.visible,
        // Update entry only applies while no Live overlay owns the input.
        clean =
          !channelBrowserVisible.value &&
            !infoVisible.value &&
            !streamDetailsVisible.value &&
            !liveFavoriteFeedbackVisible &&
            finalFailure.value == null,
        actionDown = event.action == android.view.KeyEvent.ACTION_DOWN,
        repeatCount = event.repeatCount,
        enter = { updateAccess.open(false) { liveFocusRequester.requestFocus() } },
      )
    ) {
      return true
    }

    // Plain playback keys. Any key not listed here returns false, unconsumed.
    when (event.keyCode) {
      android.view.KeyEvent.KEYCODE_DPAD_UP ->
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
          // A first press always moves the browser. Held Up and Down move it at most once per 105
          // ms of uptime, with the timestamp shared by both directions. For example, repeats every
          // 60 ms move at 0, 120 and 240 ms, so every other repeat moves. Up passes +1 and Down
          // passes -1.
          val now = SystemClock.uptimeMillis()
          val repeating = event.repeatCount > 0
          if (!repeating || now - lastQuickBrowserMoveAtMs.value >= 105L) {
            lastQuickBrowserMoveAtMs.value = now
            moveChannelBrowser(
              channelBrowserChannels,
              onChannelBrowserHighlight,
              channelBrowserIndex,
              channelBrowserVisible,
              infoVisible,
              channelBrowserNonce,
              channel,
              1,
            )
          }
        }
      android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
          val now = SystemClock.uptimeMillis()
          val repeating = event.repeatCount > 0
          if (!repeating || now - lastQuickBrowserMoveAtMs.value >= 105L) {
            lastQuickBrowserMoveAtMs.value = now
            moveChannelBrowser(
              channelBrowserChannels,
              onChannelBrowserHighlight,
              channelBrowserIndex,
              channelBrowserVisible,
              infoVisible,
              channelBrowserNonce,
              channel,
              -1,
            )
          }
        }
      // Channel keys act on the first down only. Without browser channels they call the channel
      // callbacks directly; otherwise they step the browser by one.
      android.view.KeyEvent.KEYCODE_CHANNEL_UP ->
        if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
          if (channelBrowserChannels.isEmpty()) onChannelUp()
          else
            moveChannelBrowser(
              channelBrowserChannels,
              onChannelBrowserHighlight,
              channelBrowserIndex,
              channelBrowserVisible,
              infoVisible,
              channelBrowserNonce,
              channel,
              1,
            )
        }
      android.view.KeyEvent.KEYCODE_CHANNEL_DOWN ->
        if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
          if (channelBrowserChannels.isEmpty()) onChannelDown()
          else
            moveChannelBrowser(
              channelBrowserChannels,
              onChannelBrowserHighlight,
              channelBrowserIndex,
              channelBrowserVisible,
              infoVisible,
              channelBrowserNonce,
              channel,
              -1,
            )
        }
      // On the first down, Right on plain playback hides the browser and the info banner, then
      // switches to the previous channel.
      android.view.KeyEvent.KEYCODE_DPAD_RIGHT ->
        if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
          channelBrowserVisible.value = false
          infoVisible.value = false
          onPreviousChannel()
        }
      // Guide reacts to every down, repeats included.
      android.view.KeyEvent.KEYCODE_GUIDE ->
        if (event.action == android.view.KeyEvent.ACTION_DOWN) onGuide()
      android.view.KeyEvent.KEYCODE_DPAD_CENTER,
      android.view.KeyEvent.KEYCODE_ENTER -> {
        // The browser highlight is the OK target only while the browser is shown; otherwise the
        // playing channel's key is. A press started on one target is therefore tracked separately
        // from the other.
        val browserTarget = browserChannel?.takeIf { channelBrowserVisible.value }
        val fullscreenOkResult = completedOk(
          event,
          fullscreenOk,
          browserTarget?.id ?: playbackKey,
        )
        when (fullscreenOkResult) {
          FullscreenOkPress.Gesture.HOLD ->
            // A held OK opens the favorite confirmation with the first option selected.
            if (!channelBrowserVisible.value && finalFailure.value == null) {
              infoVisible.value = false
              favoriteConfirmIndex.intValue = 0
              favoriteEdit.value = savedFavoriteLineup
            }
          FullscreenOkPress.Gesture.TAP -> when {
            // A tap is resolved in this priority: a visible browser target first, then a final
            // failure, then opening stream details.
            browserTarget != null -> {
              channelBrowserVisible.value = false
              if (browserTarget.id != channel.id) onSelectChannelFromBrowser(browserTarget) else {
                infoNonce.intValue += 1
                infoVisible.value = true
              }
            }
            // After a final failure, a tap retunes only when ownsAttempt accepts the callback's
            // candidate position and nonce against the current session and counters. Otherwise the
            // tap does nothing.
            finalFailure.value != null ->
              if (ownsAttempt(
                  playbackSession,
                  isPlaybackCurrent,
                  callbackCandidatePosition,
                  callbackAttemptNonce,
                  candidateOrderPosition,
                  attemptNonce,
                )
              ) onRetuneCurrent()
            else -> {
              // A tap on plain playback opens stream details with the first shortcut focused,
              // whereas Info opens them with no row focused.
              infoVisible.value = false
              actionIndex.intValue = 0
              recentIndex.intValue = -1
              channelInfoDismissed.value = false
              streamDetailsVisible.value = true
            }
          }
          null -> Unit
        }
      }
      else -> return false
    }
    // Every listed playback key is consumed on all actions, including the ups and repeats it
    // ignores.
    return true
  }

  /** Feeds an OK event to [press]; returns the completed gesture on key-up, otherwise null. */
  private fun completedOk(
    event: android.view.KeyEvent,
    press: FullscreenOkPress,
    target: Any,
  ): FullscreenOkPress.Gesture? {
    // A canceled down is not fed, so it starts no press. Only ups can return a gesture, and every
    // other action returns null.
    if (event.action == android.view.KeyEvent.ACTION_DOWN && !event.isCanceled) {
      press.down(event.keyCode, event.deviceId, event.downTime, event.repeatCount, target)
    } else if (event.action == android.view.KeyEvent.ACTION_UP) {
      return press.up(event.keyCode, event.deviceId, event.downTime, event.eventTime, target, event.isCanceled)
    }
    return null
  }
}

/**
 * Opens the channel browser on the playing channel, or steps it by [delta] when it is already
 * shown, wrapping at the ends, and highlights the channel it lands on.
 */
internal fun moveChannelBrowser(
  channels: List<AxisChannel>,
  onHighlight: (AxisChannel) -> Unit,
  browserIndex: MutableIntState,
  browserVisible: MutableState<Boolean>,
  infoVisible: MutableState<Boolean>,
  browserActivity: MutableIntState,
  playingChannel: AxisChannel,
  delta: Int,
) {
  if (channels.isEmpty()) return
  val from = if (browserVisible.value) {
    browserIndex.intValue
  } else {
    channels.indexOfFirst { it.id == playingChannel.id }.coerceAtLeast(0)
  }
  browserIndex.intValue = ((from + delta) % channels.size + channels.size) % channels.size
  browserVisible.value = true
  infoVisible.value = false
  browserActivity.intValue += 1
  onHighlight(channels[browserIndex.intValue])
}

/** A fresh Up or Down in the quick channel list: one step, wrapping at the ends. */
internal fun moveQuickMenu(
  onHighlight: (AxisChannel) -> Unit,
  channels: MutableState<List<AxisChannel>>,
  index: MutableIntState,
  delta: Int,
) {
  val size = channels.value.size
  if (size == 0) return
  index.intValue = ((index.intValue + delta) % size + size) % size
  onHighlight(channels.value[index.intValue])
}

/**
 * Moves the held favorite to the next slot in [delta]'s direction that is not snapped; the
 * snapped channels in between keep their places.
 */
internal fun moveFavoriteInQuickMenu(
  browseFavorites: Boolean,
  snapshot: Map<String, Int>,
  moveMode: MutableState<Boolean>,
  channels: MutableState<List<AxisChannel>>,
  index: MutableIntState,
  delta: Int,
) {
  if (!browseFavorites || !moveMode.value) return
  val list = channels.value
  val from = index.intValue
  if (from !in list.indices) return
  var target = from + delta
  while (target in list.indices && snapshot.containsKey(list[target].id.value)) target += delta
  if (target !in list.indices) return
  channels.value = list.toMutableList().also {
    it[from] = list[target]
    it[target] = list[from]
  }
  index.intValue = target
}

/**
 * Opens the quick channel list on [quickAnchor]: any move in progress is dropped, the list, lineup
 * base and save callback are taken from the current browse state, and the browser and info
 * banner close.
 */
internal fun openQuickMenu(
  favoriteReorder: FavoriteReorderSession,
  browserChannels: List<AxisChannel>,
  savedLineup: SavedFavoriteLineup,
  onMembershipChanged: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
  onChannelHighlight: (AxisChannel) -> Unit,
  browserVisible: MutableState<Boolean>,
  infoVisible: MutableState<Boolean>,
  quickMoving: MutableState<Boolean>,
  quickMoveSaving: MutableState<Boolean>,
  quickChannels: MutableState<List<AxisChannel>>,
  quickIndex: MutableIntState,
  quickLineupBase: MutableState<SavedFavoriteLineup>,
  quickOrderSave: MutableState<(SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit>,
  quickAnchor: AxisChannel,
) {
  favoriteReorder.cancel()
  quickMoving.value = false
  quickMoveSaving.value = false
  browserVisible.value = false
  infoVisible.value = false
  quickChannels.value = browserChannels
  quickLineupBase.value = savedLineup
  quickOrderSave.value = onMembershipChanged
  quickIndex.intValue = browserChannels.indexOfFirst { it.id == quickAnchor.id }.coerceAtLeast(0)
  browserChannels.getOrNull(quickIndex.intValue)?.let(onChannelHighlight)
}

/**
 * Runs a chosen quick-menu destination. A service is browsed in place; an action closes the menu
 * first. Multi-view needs two connections and two favorites, otherwise a notice says why.
 */
internal fun activateQuickControl(
  serviceNames: Map<String, String>,
  navigation: PlaybackQuickMenuNavigation,
  onBrowseService: (String) -> Unit,
  connectionLimit: Int,
  favoriteChannels: List<AxisChannel>,
  onMultiView: () -> Unit,
  onSettings: () -> Unit,
  remindersAvailable: Boolean,
  onReminders: () -> Unit,
  lineupMenu: LineupNotice?,
  onGuide: () -> Unit,
  updateAccess: UpdateBannerAccess,
  quickMenuNotice: MutableState<String?>,
  quickMenuNoticeNonce: MutableIntState,
  liveFocusRequester: FocusRequester,
  destination: QuickMenuDestination,
) {
  when (destination) {
    is QuickMenuDestination.Service ->
      if (destination.serviceId in serviceNames) onBrowseService(destination.serviceId)
    QuickMenuDestination.Action.MULTI_VIEW ->
      if (connectionLimit >= 2 && favoriteChannels.size >= 2) {
        navigation.close()
        onMultiView()
      } else {
        quickMenuNotice.value = if (connectionLimit < 2) {
          "TV service allows 1 connection"
        } else {
          "Add at least 2 channels to My Channels"
        }
        quickMenuNoticeNonce.intValue += 1
      }
    QuickMenuDestination.Action.SETTINGS -> {
      navigation.close()
      onSettings()
    }
    QuickMenuDestination.Action.REMINDERS -> if (remindersAvailable) {
      navigation.close()
      onReminders()
    }
    QuickMenuDestination.Action.GUIDE -> {
      navigation.close()
      onGuide()
    }
    QuickMenuDestination.Action.UPDATE -> {
      navigation.close()
      updateAccess.open(false) { liveFocusRequester.requestFocus() }
    }
    QuickMenuDestination.Action.LINEUP_REVIEW -> lineupMenu?.let {
      navigation.close()
      it.open(false)
    }
  }
}

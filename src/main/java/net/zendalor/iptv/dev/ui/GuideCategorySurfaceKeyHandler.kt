/*
 * Turns each Compose key event on the guide's category surface into state changes and callbacks,
 * and returns true when the event is consumed. invoke is one ordered chain of modes, and the first
 * mode that applies returns: Back, the category OK gate, the saving lock, the lineup-edit prompt,
 * search text editing, search shortcuts, the open search panel, the favorite action menu, favorite
 * move mode, grid OK, the service and category drawers, and finally plain grid navigation.
 * Reordering these checks changes which mode wins a key. Plain constructor values are fixed for
 * this handler instance. The MutableState, MutableIntState and State fields are shared with the
 * composition and are read or written live. OK presses pass through FullscreenOkPress via gesture,
 * which registers a press on down and reports TAP or HOLD on up, while categoryOkKeys decides
 * which releases may act.
 */
package net.zendalor.iptv.dev.ui

import android.content.Context
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ChannelEpgSnapshot
import net.zendalor.iptv.dev.model.ProviderEpgProgram

// Key handler of the guide's category surface: Back, search, the favorite
// action menu, favorite move mode, the grid and the service/category drawers.
// Compose state is passed as the state objects themselves so that reads and
// writes go straight to them.

internal class GuideCategorySurfaceKeyHandler(
	private val interactionEnabled: Boolean,
	private val guideOk: FullscreenOkPress,
	private val backKeyGate: GuideBackKeyGate,
	private val ownerServiceId: String,
	private val selectedCategory: String,
	private val categoryOkKeys: GuideCategoryOkGate,
	private val onInitialOkUpConsumed: () -> Unit,
	private val isCategoryCurrent: () -> Boolean,
	private val isDataOwnerCurrent: () -> Boolean,
	private val searchVisibleResults: List<AxisSearchResult>,
	private val favoriteActionCount: Int,
	private val categoryDrawerOpen: Boolean,
	private val serviceDrawerOpen: Boolean,
	private val selectedChannel: AxisChannel?,
	private val timeOffsetSlots: Int,
	private val epgByChannelId: Map<String, ChannelEpgSnapshot>,
	private val cursorStart: Long,
	private val onServiceFocusMove: (Int) -> Unit,
	private val focusedRailEntry: GuideDrawerNavigation.RailEntry?,
	private val onServiceSelected: (Boolean) -> Unit,
	private val onCloseServiceDrawer: () -> Unit,
	private val onDrawerIndexChange: (Int) -> Unit,
	private val drawerCategoryIndex: Int,
	private val drawerItems: List<String>,
	private val onApplyDrawerSelection: (Boolean) -> Unit,
	private val onOpenServiceDrawer: () -> Unit,
	private val onTimeOffsetChange: (Int) -> Unit,
	private val onOpenCategoryDrawer: () -> Unit,
	private val lineupEdit: MutableState<Pair<AxisChannel, SavedFavoriteLineup>?>,
	private val searchOpen: MutableState<Boolean>,
	private val searchTextEditing: MutableState<Boolean>,
	private val favoriteActionMenuOpen: MutableState<Boolean>,
	private val favoriteMoveMode: MutableState<Boolean>,
	private val favoriteMoveSaving: MutableState<Boolean>,
	private val keyboardController: SoftwareKeyboardController?,
	private val onNavigateBack: () -> Unit,
	private val lineupChoice: MutableIntState,
	private val searchHeaderControl: MutableIntState,
	private val guideFocusRequester: FocusRequester,
	private val guideOwnsInput: State<Boolean>,
	private val speechRecognizer: SpeechRecognizer?,
	private val onSearchClosed: () -> Unit,
	private val searchListening: MutableState<Boolean>,
	private val searchResultsFocused: MutableState<Boolean>,
	private val searchFilter: MutableState<AxisSearchFilter>,
	private val searchVoiceError: MutableState<String?>,
	private val searchQuery: MutableState<String>,
	private val searchResults: MutableState<List<AxisSearchResult>>,
	private val favoriteActionTargetId: MutableState<String?>,
	private val favoriteReorder: FavoriteReorderSession,
	private val displayChannels: MutableState<List<AxisChannel>>,
	private val selectedIndex: MutableIntState,
	private val latestVisibleChannels: State<List<AxisChannel>>,
	private val favoriteMoveCommittedId: MutableState<String?>,
	private val consumeNextOkUp: MutableState<Boolean>,
	private val savedFavoriteLineup: SavedFavoriteLineup,
	private val scope: CoroutineScope,
	private val currentAddTarget: State<() -> Any?>,
	private val onToggleFavorite: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
	private val channelNotices: RoutineNotificationPresentation,
	private val onSearchActivated: () -> Unit,
	private val onCloseCategoryDrawer: () -> Unit,
	private val searchFieldFocusRequester: FocusRequester,
	private val context: Context,
	private val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
	private val voiceStartNonce: MutableIntState,
	private val searchResultIndex: MutableIntState,
	private val onPreviewTune: (AxisChannel) -> Unit,
	private val leftHoldReturnedToNow: MutableState<Boolean>,
	private val favoriteActionIndex: MutableIntState,
	private val snappedFavoriteSlots: Map<String, Int>,
	private val onFavoriteSnapChanged: (String, Int?, (Boolean) -> Unit) -> Unit,
	private val favoriteSlotByChannelId: Map<String, Int>,
	private val displayedLineupBase: MutableState<SavedFavoriteLineup>,
	private val displayedOrderSave: MutableState<(SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit>,
	private val onToggleProgramReminder: (AxisChannel, ProviderEpgProgram) -> Unit,
) : (ComposeKeyEvent) -> Boolean {
	// Returning false leaves the event unconsumed so it can reach other handlers. Returning true
	// stops it here.
	override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
		// The native event carries action, repeatCount, downTime and deviceId. Every event of one
		// physical press shares the same downTime, which is what the OK gates key on.
		val event = keyEvent.nativeKeyEvent
		// This check runs before anything else, so a disabled surface does not clear the pending
		// OK press either.
		if (!interactionEnabled) return false
		// DPAD_CENTER and ENTER are treated as the same OK key throughout.
		val okKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
			event.keyCode == KeyEvent.KEYCODE_ENTER
		// Any non-OK or canceled key drops the pending OK press.
		if (!okKey || event.isCanceled) guideOk.clear()
		// Back is handled entirely in this branch and is always consumed, whatever the action.
		if (event.keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.action == KeyEvent.ACTION_DOWN) {
				// The gate sees the down press with the back action computed from the current mode
				// flags, plus the repeat count, so it can tell a fresh press from a held one.
				backKeyGate.onDown(
					currentBackAction(
						serviceDrawerOpen = serviceDrawerOpen,
						categoryDrawerOpen = categoryDrawerOpen,
						lineupEdit = lineupEdit,
						searchOpen = searchOpen,
						searchTextEditing = searchTextEditing,
						favoriteActionMenuOpen = favoriteActionMenuOpen,
						favoriteMoveMode = favoriteMoveMode,
						favoriteMoveSaving = favoriteMoveSaving,
					),
					repeatCount = event.repeatCount,
					owner = ownerServiceId,
					category = selectedCategory,
				)
				return true
			}
			if (event.action == KeyEvent.ACTION_UP) {
				// On release the back action is computed again from the live flags, and the gate's
				// verdict from onUp is passed into handleBack together with every state object
				// that the closing of a layer may touch.
				val backAction = backKeyGate.onUp(
					currentBackAction(
						serviceDrawerOpen = serviceDrawerOpen,
						categoryDrawerOpen = categoryDrawerOpen,
						lineupEdit = lineupEdit,
						searchOpen = searchOpen,
						searchTextEditing = searchTextEditing,
						favoriteActionMenuOpen = favoriteActionMenuOpen,
						favoriteMoveMode = favoriteMoveMode,
						favoriteMoveSaving = favoriteMoveSaving,
					),
					owner = ownerServiceId,
					category = selectedCategory,
				)
				handleBack(
					guideOk,
					keyboardController,
					onNavigateBack,
					lineupEdit,
					lineupChoice,
					searchTextEditing,
					searchHeaderControl,
					guideFocusRequester,
					guideOwnsInput,
					searchOpen,
					speechRecognizer,
					onSearchClosed,
					searchListening,
					searchResultsFocused,
					searchFilter,
					searchVoiceError,
					searchQuery,
					searchResults,
					favoriteActionMenuOpen,
					favoriteActionTargetId,
					favoriteReorder,
					favoriteMoveMode,
					displayChannels,
					selectedIndex,
					favoriteMoveSaving,
					latestVisibleChannels,
					favoriteMoveCommittedId,
					backAction,
				)
				return true
			}
			// Any other action for BACK is swallowed so it cannot fall through to grid handling.
			return true
		}
		// The category OK gate gets the first say on OK transitions.
		if (okKey && (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP)) {
			// Only down and up OK events reach the gate. The press's downTime is passed as
			// eventTime so the gate can match both halves of the same press.
			val transition = categoryOkKeys.beforeDispatch(
				eventDownTime = event.downTime,
				isDown = event.action == KeyEvent.ACTION_DOWN,
				repeatCount = event.repeatCount,
			)
			// This resets the same pending-release pair that move mode and grid OK clear further
			// down: the flag and the onInitialOkUpConsumed notification.
			if (transition.clearPendingRelease) {
				consumeNextOkUp.value = false
				onInitialOkUpConsumed()
			}
			// A consumed transition ends handling before any mode below sees the OK key.
			if (transition.consumed) return true
		}
		// While a favorite move is being saved, every key is swallowed.
		if (favoriteMoveSaving.value) return true
		// A non-null edit pairs a channel with the lineup it was shown against. While the prompt
		// is up, every key is consumed at the end of this branch.
		val edit = lineupEdit.value
		if (edit != null) {
			if (okKey) {
				// No channel is passed here, so gesture only tracks the press and arms no
				// add-hold. The owner key combines the edit with the current choice.
				when (gesture(event, guideOk, savedFavoriteLineup, scope, currentAddTarget, isCategoryCurrent, isDataOwnerCurrent, onToggleFavorite, channelNotices, edit to lineupChoice.intValue)) {
					// The prompt is cleared before saving, and the choice is reset to 0 whether or
					// not anything was saved.
					FullscreenOkPress.Gesture.TAP -> {
						val channel = edit.first
						val current = edit.second
						lineupEdit.value = null
						// Choice 1, reached with RIGHT, is the only one that saves. The save is
						// also skipped if the category or data owner has changed since the prompt
						// opened.
						if (lineupChoice.intValue == 1 && isCategoryCurrent() && isDataOwnerCurrent()) {
							saveMembershipChange(
								isCategoryCurrent = isCategoryCurrent,
								isDataOwnerCurrent = isDataOwnerCurrent,
								onToggleFavorite = onToggleFavorite,
								presentation = channelNotices,
								channel = channel,
								currentLineup = current,
							)
						}
						lineupChoice.intValue = 0
					}

					// A hold, or a press with no finished gesture yet, leaves the prompt open.
					FullscreenOkPress.Gesture.HOLD,
					null,
						-> Unit
				}
			} else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
				when (event.keyCode) {
					KeyEvent.KEYCODE_DPAD_LEFT -> lineupChoice.intValue = 0
					KeyEvent.KEYCODE_DPAD_RIGHT -> lineupChoice.intValue = 1
				}
			}
			return true
		}
		// While the search field is being edited, the IME gets every key.
		if (searchTextEditing.value) return false
		// Search shortcuts start only on a fresh press.
		if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && !searchOpen.value) {
			when (event.keyCode) {
				// MENU and SEARCH open text search; the assistant keys open
				// voice search.
				KeyEvent.KEYCODE_MENU,
				KeyEvent.KEYCODE_SEARCH,
					-> {
					// The shortcut is consumed here, so MENU and SEARCH never reach the grid while
					// search is closed.
					beginTextSearch(
						onSearchActivated = onSearchActivated,
						onCloseCategoryDrawer = onCloseCategoryDrawer,
						speechRecognizer = speechRecognizer,
						scope = scope,
						favoriteMoveMode = favoriteMoveMode,
						favoriteActionMenuOpen = favoriteActionMenuOpen,
						searchOpen = searchOpen,
						searchFilter = searchFilter,
						searchListening = searchListening,
						searchHeaderControl = searchHeaderControl,
						searchResultsFocused = searchResultsFocused,
						searchVoiceError = searchVoiceError,
						searchTextEditing = searchTextEditing,
						searchFieldFocusRequester = searchFieldFocusRequester,
						keyboardController = keyboardController,
						guideOwnsInput = guideOwnsInput,
					)
					return true
				}

				KeyEvent.KEYCODE_ASSIST,
				KeyEvent.KEYCODE_VOICE_ASSIST,
					-> {
					requestVoiceSearch(
						onSearchActivated = onSearchActivated,
						onCloseCategoryDrawer = onCloseCategoryDrawer,
						keyboardController = keyboardController,
						speechRecognizer = speechRecognizer,
						context = context,
						microphonePermissionLauncher = microphonePermissionLauncher,
						favoriteMoveMode = favoriteMoveMode,
						favoriteActionMenuOpen = favoriteActionMenuOpen,
						searchOpen = searchOpen,
						searchFilter = searchFilter,
						searchTextEditing = searchTextEditing,
						searchHeaderControl = searchHeaderControl,
						searchResultsFocused = searchResultsFocused,
						searchVoiceError = searchVoiceError,
						guideFocusRequester = guideFocusRequester,
						guideOwnsInput = guideOwnsInput,
						voiceStartNonce = voiceStartNonce,
					)
					return true
				}
			}
		}
		// While search is open, every key ends in this branch and is consumed.
		if (searchOpen.value) {
			if (okKey) {
				if (searchResultsFocused.value) {
					// getOrNull means an index beyond the visible results produces no action
					// instead of failing.
					val result = searchVisibleResults.getOrNull(searchResultIndex.intValue)
					if (result != null) {
						// The owner key is "search" paired with the result key, and the result's
						// channel is passed. A fresh press on a channel that is not in the lineup
						// therefore arms the add-hold inside gesture.
						when (gesture(event, guideOk, savedFavoriteLineup, scope, currentAddTarget, isCategoryCurrent, isDataOwnerCurrent, onToggleFavorite, channelNotices, "search" to result.key, result.channel)) {
							// A tap tunes the result's channel. A hold goes to
							// handleMembershipHold with the same lineup and prompt state.
							FullscreenOkPress.Gesture.TAP -> activateGuideChannel(
								isCategoryCurrent,
								isDataOwnerCurrent,
								onPreviewTune,
								result.channel
							)

							FullscreenOkPress.Gesture.HOLD -> handleMembershipHold(
								savedFavoriteLineup,
								isCategoryCurrent,
								isDataOwnerCurrent,
								guideOk,
								lineupEdit,
								lineupChoice,
								onToggleFavorite,
								channelNotices,
								result.channel
							)

							null -> Unit
						}
					}
				} else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
					if (searchHeaderControl.intValue == 0) {
						beginTextSearch(
							onSearchActivated = onSearchActivated,
							onCloseCategoryDrawer = onCloseCategoryDrawer,
							speechRecognizer = speechRecognizer,
							scope = scope,
							favoriteMoveMode = favoriteMoveMode,
							favoriteActionMenuOpen = favoriteActionMenuOpen,
							searchOpen = searchOpen,
							searchFilter = searchFilter,
							searchListening = searchListening,
							searchHeaderControl = searchHeaderControl,
							searchResultsFocused = searchResultsFocused,
							searchVoiceError = searchVoiceError,
							searchTextEditing = searchTextEditing,
							searchFieldFocusRequester = searchFieldFocusRequester,
							keyboardController = keyboardController,
							guideOwnsInput = guideOwnsInput,
						)
					} else {
						requestVoiceSearch(
							onSearchActivated = onSearchActivated,
							onCloseCategoryDrawer = onCloseCategoryDrawer,
							keyboardController = keyboardController,
							speechRecognizer = speechRecognizer,
							context = context,
							microphonePermissionLauncher = microphonePermissionLauncher,
							favoriteMoveMode = favoriteMoveMode,
							favoriteActionMenuOpen = favoriteActionMenuOpen,
							searchOpen = searchOpen,
							searchFilter = searchFilter,
							searchTextEditing = searchTextEditing,
							searchHeaderControl = searchHeaderControl,
							searchResultsFocused = searchResultsFocused,
							searchVoiceError = searchVoiceError,
							guideFocusRequester = guideFocusRequester,
							guideOwnsInput = guideOwnsInput,
							voiceStartNonce = voiceStartNonce,
						)
					}
				}
				return true
			}
			// Releases and other non-down actions of non-OK keys are swallowed without effect.
			if (event.action != KeyEvent.ACTION_DOWN) return true
			when (event.keyCode) {
				// From the header, DOWN enters the results only if there are any. It clamps the
				// stored index first; for example, index 7 with 3 results becomes 2. Inside the
				// results it advances until lastIndex.
				KeyEvent.KEYCODE_DPAD_DOWN -> {
					if (!searchResultsFocused.value) {
						if (searchVisibleResults.isNotEmpty()) {
							searchResultIndex.intValue =
								searchResultIndex.intValue.coerceIn(0, searchVisibleResults.lastIndex)
							searchResultsFocused.value = true
						}
					} else if (searchResultIndex.intValue < searchVisibleResults.lastIndex) {
						searchResultIndex.intValue += 1
					}
				}

				// UP does nothing in the header. In the results it steps back, and at index 0 it
				// returns focus to the header.
				KeyEvent.KEYCODE_DPAD_UP -> {
					if (!searchResultsFocused.value) Unit
					else if (searchResultIndex.intValue > 0) searchResultIndex.intValue -= 1
					else searchResultsFocused.value = false
				}

				// In the results, LEFT and RIGHT cycle the filter and restart at index 0, because
				// the filtered list changes. In the header they select control 0 or 1. Repeats are
				// ignored in both places.
				KeyEvent.KEYCODE_DPAD_LEFT -> if (searchResultsFocused.value && event.repeatCount == 0) {
					searchFilter.value = searchFilter.value.shift(-1)
					searchResultIndex.intValue = 0
				} else if (!searchResultsFocused.value && event.repeatCount == 0) {
					searchHeaderControl.intValue = 0
				}

				KeyEvent.KEYCODE_DPAD_RIGHT -> if (searchResultsFocused.value && event.repeatCount == 0) {
					searchFilter.value = searchFilter.value.shift(1)
					searchResultIndex.intValue = 0
				} else if (!searchResultsFocused.value && event.repeatCount == 0) {
					searchHeaderControl.intValue = 1
				}

				// These keys restart the search mode even while the panel is already open, but
				// only on a fresh press.
				KeyEvent.KEYCODE_MENU,
				KeyEvent.KEYCODE_SEARCH -> if (event.repeatCount == 0) {
					beginTextSearch(
						onSearchActivated = onSearchActivated,
						onCloseCategoryDrawer = onCloseCategoryDrawer,
						speechRecognizer = speechRecognizer,
						scope = scope,
						favoriteMoveMode = favoriteMoveMode,
						favoriteActionMenuOpen = favoriteActionMenuOpen,
						searchOpen = searchOpen,
						searchFilter = searchFilter,
						searchListening = searchListening,
						searchHeaderControl = searchHeaderControl,
						searchResultsFocused = searchResultsFocused,
						searchVoiceError = searchVoiceError,
						searchTextEditing = searchTextEditing,
						searchFieldFocusRequester = searchFieldFocusRequester,
						keyboardController = keyboardController,
						guideOwnsInput = guideOwnsInput,
					)
				}

				KeyEvent.KEYCODE_ASSIST,
				KeyEvent.KEYCODE_VOICE_ASSIST,
					-> if (event.repeatCount == 0) {
					requestVoiceSearch(
						onSearchActivated = onSearchActivated,
						onCloseCategoryDrawer = onCloseCategoryDrawer,
						keyboardController = keyboardController,
						speechRecognizer = speechRecognizer,
						context = context,
						microphonePermissionLauncher = microphonePermissionLauncher,
						favoriteMoveMode = favoriteMoveMode,
						favoriteActionMenuOpen = favoriteActionMenuOpen,
						searchOpen = searchOpen,
						searchFilter = searchFilter,
						searchTextEditing = searchTextEditing,
						searchHeaderControl = searchHeaderControl,
						searchResultsFocused = searchResultsFocused,
						searchVoiceError = searchVoiceError,
						guideFocusRequester = guideFocusRequester,
						guideOwnsInput = guideOwnsInput,
						voiceStartNonce = voiceStartNonce,
					)
				}
			}
			return true
		}
		// This runs before the menu and move checks. The LEFT release is consumed only when a LEFT
		// hold jumped back to now. The flag is cleared either way, so the next LEFT release
		// propagates.
		if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_UP) {
			val consumed = leftHoldReturnedToNow.value
			leftHoldReturnedToNow.value = false
			return consumed
		}
		if (favoriteActionMenuOpen.value) {
			// Only OK keys are run through gesture. The owner key combines the target id with the
			// highlighted index.
			val pressGesture = if (okKey) gesture(event, guideOk, savedFavoriteLineup, scope, currentAddTarget, isCategoryCurrent, isDataOwnerCurrent, onToggleFavorite, channelNotices, "lineup-action" to (favoriteActionTargetId.value to favoriteActionIndex.intValue)) else null
			// An OK event that is not a finished tap is consumed, so only a tapped OK release
			// reaches the commit branch below. Non-OK releases are swallowed.
			if (okKey && pressGesture != FullscreenOkPress.Gesture.TAP) return true
			if (!okKey && event.action != KeyEvent.ACTION_DOWN) return true
			when (event.keyCode) {
				// LEFT wraps around. For example, with 3 actions, index 0 becomes (0 - 1 + 3) % 3
				// = 2.
				KeyEvent.KEYCODE_DPAD_LEFT -> if (event.repeatCount == 0) {
					favoriteActionIndex.intValue = (favoriteActionIndex.intValue - 1 + favoriteActionCount) % favoriteActionCount
				}

				KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.repeatCount == 0) {
					// RIGHT wraps the other way. For example, with 3 actions, index 2 becomes 0.
					favoriteActionIndex.intValue = (favoriteActionIndex.intValue + 1) % favoriteActionCount
				}

				// Only an OK tap commits the chosen action and closes the menu.
				KeyEvent.KEYCODE_DPAD_CENTER,
				KeyEvent.KEYCODE_ENTER,
					-> if (isCategoryCurrent() && isDataOwnerCurrent()) {
					// The target is looked up by id in the displayed list. If it is gone, nothing
					// is done, but the menu still closes.
					val channel = displayChannels.value.find { it.id.value == favoriteActionTargetId.value }
					if (channel != null) {
						// For a snapped channel, index 0 unsnaps and any other index asks to
						// confirm removal. For an unsnapped channel, 0 starts a move, 1 snaps, and
						// anything else asks to confirm removal.
						val snapped = snappedFavoriteSlots.containsKey(channel.id.value)
						if (snapped && favoriteActionIndex.intValue == 0) {
							// A null slot requests unsnapping. The callback reports the outcome as
							// a notice.
							onFavoriteSnapChanged(channel.id.value, null) { success ->
								channelNotices.lineupResult(
									"${if (success) "Unsnapped" else "Couldn’t unsnap"} ${channel.displayName}.",
									success
								)
							}
						} else if (snapped) {
							confirmRemoval(
								isCategoryCurrent,
								isDataOwnerCurrent,
								savedFavoriteLineup,
								guideOk,
								lineupEdit,
								lineupChoice,
								channel
							)
						} else if (favoriteActionIndex.intValue == 0) {
							// The committed id is cleared and the reorder session begins from the
							// displayed lineup and its save function before move mode is switched
							// on.
							favoriteMoveCommittedId.value = null
							favoriteReorder.begin(displayedLineupBase.value, displayedOrderSave.value)
							favoriteMoveMode.value = true
						} else if (favoriteActionIndex.intValue == 1) {
							// The slot comes from the channel's saved slot when it has one,
							// otherwise from its 1-based position in the displayed list. For
							// example, index 4 gives #5, and a channel missing from the list gives
							// -1 + 1 = 0, which is raised to 1.
							val targetSlot = favoriteSlotByChannelId[channel.id.value]
								?: (displayChannels.value.indexOfFirst { it.id == channel.id } + 1)
									.coerceAtLeast(1)
							onFavoriteSnapChanged(channel.id.value, targetSlot) { success ->
								channelNotices.lineupResult(
									if (success) "Snapped ${channel.displayName} to #$targetSlot." else "Couldn’t snap ${channel.displayName}.",
									success
								)
							}
						} else {
							confirmRemoval(
								isCategoryCurrent,
								isDataOwnerCurrent,
								savedFavoriteLineup,
								guideOk,
								lineupEdit,
								lineupChoice,
								channel
							)
						}
					}
					// The menu closes only when the category and data owner are still current.
					// Otherwise an OK tap leaves it open with its target.
					favoriteActionMenuOpen.value = false
					favoriteActionTargetId.value = null
				}
			}
			return true
		}
		// In move mode every key is consumed. OK saves the move, and UP or DOWN shift the channel
		// one place.
		if (favoriteMoveMode.value) {
			if (okKey) {
				when (event.action) {
					KeyEvent.ACTION_DOWN -> {
						// OK saves the move; the release of this press is swallowed.
						if (event.repeatCount == 0) {
							saveFavoriteMove(
								favoriteReorder,
								favoriteMoveMode,
								favoriteMoveSaving,
								displayChannels,
								selectedIndex,
								channelNotices,
								favoriteMoveCommittedId,
								latestVisibleChannels
							)
							// The flag marks this press's release for swallowing, either in the
							// ACTION_UP branch below or by the grid-OK branch if move mode has
							// ended by then.
							consumeNextOkUp.value = true
						}
						return true
					}

					KeyEvent.ACTION_UP -> {
						// The release clears the flag and reports it through the same callback the
						// OK gate uses.
						if (consumeNextOkUp.value) {
							consumeNextOkUp.value = false
							onInitialOkUpConsumed()
						}
						return true
					}
				}
			}
			// Repeats are not filtered here, so holding UP or DOWN keeps moving the channel.
			if (event.action != KeyEvent.ACTION_DOWN) return true
			when (event.keyCode) {
				KeyEvent.KEYCODE_DPAD_UP -> moveFavoriteInGuide(
					snappedFavoriteSlots,
					favoriteMoveMode,
					displayChannels,
					selectedIndex,
					-1
				)

				KeyEvent.KEYCODE_DPAD_DOWN -> moveFavoriteInGuide(
					snappedFavoriteSlots,
					favoriteMoveMode,
					displayChannels,
					selectedIndex,
					1
				)
			}
			return true
		}

		// ----- Grid OK, drawers and grid navigation -----
		if (!categoryDrawerOpen && !serviceDrawerOpen && okKey) {
			// With no selected channel, OK is consumed without effect.
			val channel = selectedChannel ?: return true
			// The press is keyed by channel and time offset, so scrolling or changing channel
			// mid-press gives a different owner.
			val guideKey = "grid" to (channel.id.value to timeOffsetSlots)
			if (consumeNextOkUp.value) {
				// Swallow the pending OK release and retire its key ownership.
				if (event.action == KeyEvent.ACTION_UP) {
					// Retiring the gate, clearing the pending press and resetting the flag
					// together leave no trace of the swallowed press.
					categoryOkKeys.retire()
					guideOk.clear()
					consumeNextOkUp.value = false
					onInitialOkUpConsumed()
				}
				return true
			}
			// A press that arrives after the category or data owner has changed is consumed
			// without acting.
			if (!isCategoryCurrent() || !isDataOwnerCurrent()) return true
			when (event.action) {
				KeyEvent.ACTION_DOWN -> {
					// Register the press with the category OK gate; outside My
					// Channels a hold may add the channel to the lineup.
					categoryOkKeys.onDown(event.downTime, event.repeatCount)
					// The down gesture's return value is not used. The channel is passed only
					// outside "My Channels", so only there can a fresh press arm the add-hold.
					gesture(
						event,
						guideOk,
						savedFavoriteLineup,
						scope,
						currentAddTarget,
						isCategoryCurrent,
						isDataOwnerCurrent,
						onToggleFavorite,
						channelNotices,
						guideKey,
						channel.takeIf { selectedCategory != "My Channels" }
					)
					// In My Channels, a held OK opens the channel actions.
					if (event.repeatCount > 0 && !event.isCanceled && selectedCategory == "My Channels" &&
						categoryOkKeys.owns(event.downTime) &&
						guideOk.heldRepeat(
							event.keyCode,
							event.deviceId,
							event.downTime,
							event.eventTime,
							guideKey
						)
					) showChannelActions(
						selectedCategory,
						savedFavoriteLineup,
						guideOk,
						favoriteActionTargetId,
						favoriteActionIndex,
						favoriteActionMenuOpen,
						isCategoryCurrent,
						isDataOwnerCurrent,
						lineupEdit,
						lineupChoice,
						onToggleFavorite,
						channelNotices,
						channel
					)
				}

				KeyEvent.ACTION_UP -> {
					// The release is fed to FullscreenOkPress before the gate check, so the press
					// tracker always sees its up event even when the gate then rejects it.
					val pressGesture = gesture(event, guideOk, savedFavoriteLineup, scope, currentAddTarget, isCategoryCurrent, isDataOwnerCurrent, onToggleFavorite, channelNotices, guideKey)
					// Only a release the category OK gate still owns may act.
					if (!categoryOkKeys.onUp(event.downTime, event.isCanceled, event.eventTime)) return true
					when (pressGesture) {
						FullscreenOkPress.Gesture.TAP -> {
							// A tap on the live column, offset 0, tunes the channel. At any later
							// offset it toggles a reminder instead.
							if (timeOffsetSlots == 0) activateGuideChannel(
								isCategoryCurrent,
								isDataOwnerCurrent,
								onPreviewTune,
								channel
							)
							else {
								// Away from the live column, OK toggles a reminder for a
								// programme that has not started yet.
								val future = programAt(
									epgByChannelId[channel.id.value],
									cursorStart
								)?.takeIf { (it.startTimestamp ?: Long.MIN_VALUE) > System.currentTimeMillis() / 1_000L }
								future?.let { onToggleProgramReminder(channel, it) }
							}
						}

						// A hold opens the channel actions for the selected category.
						FullscreenOkPress.Gesture.HOLD -> showChannelActions(
							selectedCategory,
							savedFavoriteLineup,
							guideOk,
							favoriteActionTargetId,
							favoriteActionIndex,
							favoriteActionMenuOpen,
							isCategoryCurrent,
							isDataOwnerCurrent,
							lineupEdit,
							lineupChoice,
							onToggleFavorite,
							channelNotices,
							channel
						)

						null -> Unit
					}
				}
			}
			return true
		}

		// From here on only down events act. Releases of the remaining keys propagate.
		if (event.action != KeyEvent.ACTION_DOWN) return false
		// In the service drawer, UP and DOWN move focus and repeat while held. RIGHT and OK act
		// only on a fresh press, and all keys are consumed.
		if (serviceDrawerOpen) {
			when (event.keyCode) {
				KeyEvent.KEYCODE_DPAD_UP -> onServiceFocusMove(-1)
				KeyEvent.KEYCODE_DPAD_DOWN -> onServiceFocusMove(1)
				KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.repeatCount == 0) {
					// RIGHT selects a focused service with false. On any other rail entry it
					// closes the drawer; OK always selects with true.
					if (focusedRailEntry is GuideDrawerNavigation.RailEntry.Service) onServiceSelected(
						false
					)
					else onCloseServiceDrawer()
				}

				KeyEvent.KEYCODE_DPAD_CENTER,
				KeyEvent.KEYCODE_ENTER -> if (event.repeatCount == 0) onServiceSelected(true)
			}
			return true
		}

		if (categoryDrawerOpen) {
			when (event.keyCode) {
				KeyEvent.KEYCODE_DPAD_UP -> {
					// The category index is clamped at both ends. For example, UP at index 0 stays
					// 0, and DOWN at the last of 5 items stays at 4.
					onDrawerIndexChange(maxOf(drawerCategoryIndex - 1, 0))
				}

				KeyEvent.KEYCODE_DPAD_DOWN -> {
					onDrawerIndexChange(minOf(drawerCategoryIndex + 1, drawerItems.lastIndex))
				}

				KeyEvent.KEYCODE_DPAD_LEFT -> {
					// LEFT moves out to the service drawer. RIGHT applies the highlighted category
					// with false, and OK applies it with true.
					if (event.repeatCount == 0) onOpenServiceDrawer()
				}

				KeyEvent.KEYCODE_DPAD_RIGHT -> {
					if (event.repeatCount == 0) onApplyDrawerSelection(false)
				}

				KeyEvent.KEYCODE_DPAD_CENTER,
				KeyEvent.KEYCODE_ENTER,
					-> {
					// Tell the OK gate about the category change before applying
					// the selection.
					if (event.repeatCount == 0) {
						categoryOkKeys.onCategoryTransitionDown(event.downTime)
						onApplyDrawerSelection(true)
					}
					// OK is consumed here whether or not it was a fresh press.
					return true
				}
			}
			return true
		}

		when (event.keyCode) {
			KeyEvent.KEYCODE_MENU -> if (event.repeatCount == 0) beginTextSearch(
				onSearchActivated = onSearchActivated,
				onCloseCategoryDrawer = onCloseCategoryDrawer,
				speechRecognizer = speechRecognizer,
				scope = scope,
				favoriteMoveMode = favoriteMoveMode,
				favoriteActionMenuOpen = favoriteActionMenuOpen,
				searchOpen = searchOpen,
				searchFilter = searchFilter,
				searchListening = searchListening,
				searchHeaderControl = searchHeaderControl,
				searchResultsFocused = searchResultsFocused,
				searchVoiceError = searchVoiceError,
				searchTextEditing = searchTextEditing,
				searchFieldFocusRequester = searchFieldFocusRequester,
				keyboardController = keyboardController,
				guideOwnsInput = guideOwnsInput,
			)

			// UP and DOWN clamp to the list. For example, UP at 0 stays 0, and DOWN at index 9 of
			// 10 channels stays 9. An empty list leaves the index alone.
			KeyEvent.KEYCODE_DPAD_UP -> if (displayChannels.value.isNotEmpty()) selectedIndex.intValue =
				(selectedIndex.intValue - 1).coerceAtLeast(0)

			KeyEvent.KEYCODE_DPAD_DOWN -> if (displayChannels.value.isNotEmpty()) selectedIndex.intValue =
				(selectedIndex.intValue + 1).coerceAtMost(displayChannels.value.lastIndex)

			// Only the branch for the first matching case runs, so the order of these cases
			// decides what a LEFT does.
			KeyEvent.KEYCODE_DPAD_LEFT -> when {
				// Holding LEFT while scrolled ahead jumps back to now, and the
				// rest of that hold does not open the category drawer.
				event.repeatCount > 0 && timeOffsetSlots > 0 -> {
					onTimeOffsetChange(0)
					leftHoldReturnedToNow.value = true
				}

				// After the jump to now, the rest of the hold is ignored instead of stepping or
				// opening the drawer.
				event.repeatCount > 0 && leftHoldReturnedToNow.value -> Unit
				// A fresh LEFT steps back one slot; for example, offset 3 becomes 2.
				event.repeatCount == 0 && timeOffsetSlots > 0 -> onTimeOffsetChange(timeOffsetSlots - 1)

				// At the live column, LEFT opens the category drawer.
				event.repeatCount == 0 && timeOffsetSlots == 0 -> onOpenCategoryDrawer()
			}

			// RIGHT adds one slot per fresh press. No upper bound is applied here.
			KeyEvent.KEYCODE_DPAD_RIGHT -> if (event.repeatCount == 0) onTimeOffsetChange(
				timeOffsetSlots + 1
			)

			else -> return false
		}
		// Every key handled in the when above is consumed. Unlisted keys have already returned
		// false.
		return true
	}

	// Feeds OK presses to FullscreenOkPress and returns the finished gesture on
	// release.
	private fun gesture(
		event: KeyEvent,
		press: FullscreenOkPress,
		lineup: SavedFavoriteLineup,
		scope: CoroutineScope,
		state: State<() -> Any?>,
		function: () -> Boolean,
		function1: () -> Boolean,
		function2: (AxisChannel, SavedFavoriteLineup, (Boolean) -> Unit) -> Unit,
		presentation: RoutineNotificationPresentation,
		owner: Any,
		channel: AxisChannel? = null,
	): FullscreenOkPress.Gesture? {
		// A canceled down is not registered. Repeats are passed on so the tracker can follow a
		// held key.
		if (event.action == KeyEvent.ACTION_DOWN && !event.isCanceled) {
			press.down(
				event.keyCode,
				event.deviceId,
				event.downTime,
				event.repeatCount,
				owner
			)
			// A fresh press on a channel outside the lineup arms a hold that adds
			// it, as long as the current add target is still this press.
			if (event.repeatCount == 0 && channel != null && channel.id.value !in lineup.ids) press.armHold(
				scope,
				GuideGestureClock
			) {
				// The owner is compared when the hold fires, not when it is armed.
				// saveMembershipChange gets the same category and data-owner checks that invoke
				// uses.
				if (state.value() == owner) saveMembershipChange(
					function,
					function1,
					function2,
					presentation,
					channel,
					lineup
				)
			}
		}
		// Every release, canceled or not, goes to press.up, which decides the gesture. Other
		// actions return null.
		return if (event.action == KeyEvent.ACTION_UP) press.up(
			event.keyCode,
			event.deviceId,
			event.downTime,
			event.eventTime,
			owner,
			event.isCanceled
		) else null
	}
}

/*
 * Turns remote-control key events into multi-view focus moves, a per-pane action menu and a
 * favorites picker. The layers are checked in order: an open picker (pickerPane set) takes every
 * key, then an open pane menu (paneMenuPane set), then grid navigation, and each layer consumes
 * its keys. Back is never consumed, so the host can handle it. The picker, menu and notice state
 * live in Compose state holders passed in. Channel, focus and removal changes go out through the
 * callbacks.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.model.AxisChannel

/**
 * focusedPane is a plain value read as given at construction, so this handler does not see later
 * focus changes.
 */
internal class MultiViewKeyHandler(
    private val focusedPane: Int,
    private val onFocusPane: (Int) -> Unit,
    private val maxPaneCount: Int,
    private val normalizedChannels: List<AxisChannel?>,
    private val pickerPane: MutableState<Int?>,
    private val favoriteChannels: List<AxisChannel>,
    private val onReplacePaneChannel: (Int, AxisChannel) -> Unit,
    private val pickerIndex: MutableIntState,
    private val pickerNotice: MutableState<String?>,
    private val paneMenuPane: MutableState<Int?>,
    private val onRemovePane: (Int) -> Unit,
    private val paneMenuIndex: MutableIntState,
) {
    operator fun invoke(event: android.view.KeyEvent): Boolean {
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) return false
        // Key-up and other non-down events are swallowed, so they do not reach other handlers.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return true
        pickerPane.value?.let { openPicker ->
            when (event.keyCode) {
                // Up and down clamp at the list ends and accept key repeats, so holding a key
                // scrolls. Example: index 0 plus Up stays 0. Any notice is cleared on move.
                android.view.KeyEvent.KEYCODE_DPAD_UP ->
                    if (favoriteChannels.isNotEmpty()) {
                        pickerIndex.intValue = (pickerIndex.intValue - 1).coerceAtLeast(0)
                        pickerNotice.value = null
                    }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                    if (favoriteChannels.isNotEmpty()) {
                        pickerIndex.intValue =
                            (pickerIndex.intValue + 1).coerceAtMost(favoriteChannels.lastIndex)
                        pickerNotice.value = null
                    }
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_ENTER -> if (event.repeatCount == 0) {
                    val selected = favoriteChannels.getOrNull(pickerIndex.intValue)
                    if (selected != null) {
                        // Channels are matched by id. The pane the picker was opened for may pick
                        // its own current channel again.
                        val busyPane =
                            normalizedChannels.indexOfFirst { it?.id == selected.id }
                        // The picker stays open with the notice. Moving up or down clears the
                        // notice.
                        if (busyPane >= 0 && busyPane != openPicker) {
                            // The channel already plays in another pane; only show a notice.
                            pickerNotice.value = "Already playing in another window"
                        } else {
                            onReplacePaneChannel(openPicker, selected)
                            onFocusPane(openPicker)
                            pickerPane.value = null
                            pickerNotice.value = null
                        }
                    }
                }
            }
            return true
        }
        paneMenuPane.value?.let { menuPane ->
            val actions = actionsForPane(menuPane)
            when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> if (event.repeatCount == 0) {
                    // Menu movement wraps around. Example: with 2 actions, index 0 plus Up gives
                    // (0 - 1 + 2) % 2 = 1.
                    paneMenuIndex.intValue = (paneMenuIndex.intValue - 1 + actions.size) % actions.size
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> if (event.repeatCount == 0) {
                    paneMenuIndex.intValue = (paneMenuIndex.intValue + 1) % actions.size
                }
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_ENTER -> if (event.repeatCount == 0) {
                    // An index outside the action list gives null, so nothing happens.
                    when (actions.getOrNull(paneMenuIndex.intValue)) {
                        MultiViewPaneAction.CHANGE_CHANNEL -> openPicker(
                            normalizedChannels,
                            favoriteChannels,
                            pickerIndex,
                            pickerNotice,
                            paneMenuPane,
                            pickerPane,
                            menuPane,
                        )
                        MultiViewPaneAction.REMOVE_PANE -> {
                            // The menu is closed before the removal callback runs.
                            paneMenuPane.value = null
                            onRemovePane(menuPane)
                        }
                        null -> Unit
                    }
                }
            }
            return true
        }
        // Panes form a two-column grid of indices 0–3. Up subtracts 2 from panes 2–3, down adds 2
        // to panes 0–1, left moves from odd panes and right from even panes. Example: pane 2 plus
        // Up gives 0, and pane 0 plus Right gives 1.
        return when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP ->
                true.also { if (event.repeatCount == 0 && focusedPane >= 2) onFocusPane(focusedPane - 2) }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                true.also { if (event.repeatCount == 0 && focusedPane <= 1) onFocusPane(focusedPane + 2) }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT ->
                true.also { if (event.repeatCount == 0 && focusedPane % 2 == 1) onFocusPane(focusedPane - 1) }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT ->
                true.also { if (event.repeatCount == 0 && focusedPane % 2 == 0) onFocusPane((focusedPane + 1).coerceAtMost(3)) }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> true.also {
                // Enter does nothing on a pane at or beyond maxPaneCount. An empty pane opens the
                // picker, and a filled pane opens its menu at the first action.
                if (event.repeatCount == 0 && focusedPane < maxPaneCount) {
                    if (normalizedChannels.getOrNull(focusedPane) == null) {
                        openPicker(
                            normalizedChannels,
                            favoriteChannels,
                            pickerIndex,
                            pickerNotice,
                            paneMenuPane,
                            pickerPane,
                            focusedPane,
                        )
                    } else {
                        paneMenuPane.value = focusedPane
                        paneMenuIndex.intValue = 0
                    }
                }
            }
            // These keys are consumed without action in multi-view. All other keys are left for
            // the caller.
            android.view.KeyEvent.KEYCODE_GUIDE,
            android.view.KeyEvent.KEYCODE_INFO,
            android.view.KeyEvent.KEYCODE_CHANNEL_UP,
            android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> true
            else -> false
        }
    }
}

/** Both actions are offered for every filled pane. */
private fun actionsForPane(pane: Int): List<MultiViewPaneAction> = MultiViewPaneAction.entries

/**
 * Closes the pane menu and opens the favorites picker for [pane], starting on the pane's own
 * channel when it is a favorite.
 */
private fun openPicker(
    normalizedChannels: List<AxisChannel?>,
    favoriteChannels: List<AxisChannel>,
    pickerIndex: MutableIntState,
    pickerNotice: MutableState<String?>,
    paneMenuPane: MutableState<Int?>,
    pickerPane: MutableState<Int?>,
    pane: Int,
) {
    val current = normalizedChannels.getOrNull(pane)
    pickerIndex.intValue = favoriteChannels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0)
    pickerNotice.value = null
    paneMenuPane.value = null
    pickerPane.value = pane
}

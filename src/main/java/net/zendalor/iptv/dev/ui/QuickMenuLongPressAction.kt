/*
 * Runs as a delayed check after OK is pressed in the quick menu and turns a held press into a
 * long-press action on the focused channel. Outside My Channels, or for a channel listed in
 * snappedFavoriteSlots, it only posts a notice. Otherwise it starts a favorite reorder session and
 * enters move mode.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel

internal suspend fun quickMenuLongPressAction(
    pressedBrowseContext: Any,
    pressedDownTime: Long,
    quickMenuNavigation: PlaybackQuickMenuNavigation,
    quickMenuChannel: AxisChannel?,
    latestBrowseContext: State<Any?>,
    quickMenuOkPressDownTime: MutableState<Long?>,
    browsingMyChannels: Boolean,
    snappedFavoriteSlots: Map<String, Int>,
    favoriteReorder: FavoriteReorderSession,
    quickMenuOkLongPressTriggered: MutableState<Boolean>,
    quickMenuNotice: MutableState<String?>,
    quickMenuNoticeNonce: MutableIntState,
    quickMenuLineupBase: MutableState<SavedFavoriteLineup>,
    quickMenuOrderSave: MutableState<(SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit>,
    quickMenuMoveMode: MutableState<Boolean>
) {
    // 650 ms is the hold threshold. A later press gives quickMenuOkPressDownTime a different
    // value, so the comparison with pressedDownTime below rejects it.
    delay(650L)
    // Only act if the same OK press is still held on the same channel list.
    if (latestBrowseContext.value != pressedBrowseContext || quickMenuOkPressDownTime.value != pressedDownTime ||
        quickMenuNavigation.layer != PlaybackQuickMenuNavigation.Layer.CHANNELS
    ) return
    val selectedChannel = quickMenuChannel ?: return
    // Set before the branches, so a notice-only outcome still marks the long press as triggered.
    quickMenuOkLongPressTriggered.value = true
    if (!browsingMyChannels) {
        quickMenuNotice.value = "MOVE IN MY CHANNELS"
        // Bumping the nonce registers a change even when the same notice text is posted twice.
        quickMenuNoticeNonce.intValue = quickMenuNoticeNonce.intValue + 1
    } else if (snappedFavoriteSlots.containsKey(selectedChannel.id.value)) {
        quickMenuNotice.value = "SNAPPED"
        quickMenuNoticeNonce.intValue = quickMenuNoticeNonce.intValue + 1
    } else {
        // begin receives the current lineup base and order-save callback.
        favoriteReorder.begin(quickMenuLineupBase.value, quickMenuOrderSave.value)
        quickMenuMoveMode.value = true
    }
}

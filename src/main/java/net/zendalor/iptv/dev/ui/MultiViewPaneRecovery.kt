/*
 * Keeps one multi-view pane's loading and error flags in step with its player, and gives a failed
 * stream a single re-prepare before reporting failure. The loop only acts while the player's
 * current item points at one of the channel's stream URLs. The first such item it sees is pinned,
 * and the loop ends when the player holds a different item object or the request stops being
 * current. The recovery flags are caller-owned state. recoveryAttempted is never reset here, so at
 * most one retry happens per state the caller supplies.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.player.PlaybackRequest
import net.zendalor.iptv.dev.player.PlaybackSession

/**
 * Polls the pane's player every 300 ms while [request] is current, mirroring its playback state
 * and error into the pane's state, and retries a failed item once by preparing the player again.
 */
internal suspend fun runPaneRecovery(
    request: PlaybackRequest,
    paneIndex: Int,
    playbackSession: PlaybackSession,
    channel: AxisChannel,
    player: Player,
    playbackState: MutableIntState,
    recovering: MutableState<Boolean>,
    recoverySawClearError: MutableState<Boolean>,
    playerError: MutableState<Boolean>,
    recoveryStartedAtMs: MutableState<Long>,
    recoveryAttempted: MutableState<Boolean>,
) {
    var lastLoadedItem: MediaItem? = null
    while (request.isCurrent()) {
        // Recomputed on every tick. A non-empty streamCandidates list wins; otherwise the primary
        // and alternate URLs are used, with nulls dropped.
        val streamUrls = channel.streamCandidates.ifEmpty {
            listOfNotNull(channel.streamUrl, channel.alternateStreamUrl)
        }
        val current = player.currentMediaItem
        // Stop once the player has moved on to another item, leaving the recovery state as it is.
        if (lastLoadedItem != null && current !== lastLoadedItem) break
        val currentUrl = current?.localConfiguration?.uri?.toString()
        // With no item, or an item from an unrelated URL, nothing is updated, but polling goes on.
        if (current != null && currentUrl in streamUrls) {
            if (lastLoadedItem == null) lastLoadedItem = current
            playbackState.intValue = player.playbackState
            val error = player.playerError != null
            // Outcomes are checked in this order. An error that returns after clearing means
            // failure. A clear error with the player ready or playing means success. After 6 s,
            // whatever error remains is reported. Otherwise the error stays hidden while waiting.
            // Example: started at 10_000 and now 16_000 gives 6_000 ≥ 6_000, so recovery ends.
            if (recovering.value) {
                if (!error) recoverySawClearError.value = true
                // An error that comes back after having cleared during recovery is a lasting fault.
                if (recoverySawClearError.value && error) {
                    recovering.value = false
                    playerError.value = true
                } else if (!error && (playbackState.intValue == Player.STATE_READY || player.isPlaying)) {
                    recovering.value = false
                    playerError.value = false
                } else if (System.currentTimeMillis() - recoveryStartedAtMs.value >= 6_000L) {
                    recovering.value = false
                    playerError.value = error
                } else {
                    playerError.value = false
                }
            } else if (error) {
                // The flag limits each pane to one automatic retry; any later error is shown at
                // once.
                if (!recoveryAttempted.value) {
                    recoveryAttempted.value = true
                    recovering.value = true
                    recoverySawClearError.value = false
                    recoveryStartedAtMs.value = System.currentTimeMillis()
                    playerError.value = false
                    val failedItem = player.currentMediaItem
                    // Prepare the player again; resume only if it still holds the failed item.
                    if (request.isCurrent()) player.prepare()
                    // The identity check (===) skips resuming if prepare left the player on a
                    // different item.
                    if (request.isCurrent() && player.currentMediaItem === failedItem) {
                        player.playWhenReady = true
                    }
                } else {
                    playerError.value = true
                }
            } else {
                playerError.value = false
            }
        }
        delay(300)
    }
}

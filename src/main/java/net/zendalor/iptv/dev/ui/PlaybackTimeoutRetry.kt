/*
 * Waits a fixed grace period after a stream attempt starts, then hands the attempt to
 * tryNextCandidate with a timeout message. It does so only if the request is still current and
 * there is no readiness and no final failure. Readiness is checked both in the shared
 * playbackReady flag and in the player's own state, so either source stops the retry.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.player.PlaybackRequest
import net.zendalor.iptv.dev.player.PlaybackSession

internal suspend fun playbackTimeoutRetry(
    request: PlaybackRequest,
    player: Player,
    rawCandidates: List<String>,
    playbackReady: MutableState<Boolean>,
    finalFailure: MutableState<String?>,
    candidateOrder: List<Int>,
    onTuneAlternate: (String) -> Unit,
    playbackSession: PlaybackSession,
    isPlaybackCurrent: () -> Boolean,
    callbackCandidatePosition: Int,
    callbackAttemptNonce: Int,
    candidateOrderPosition: MutableIntState,
    attemptNonce: MutableIntState,
    infoVisible: MutableState<Boolean>
) {
    // The 7000 ms grace period; if the coroutine is cancelled during the delay, none of the checks
    // below run.
    delay(7000L)
    // Move on to the next stream path if this one has not become ready in time.
    if (!request.isCurrent() || playbackReady.value || finalFailure.value != null || player.playbackState == Player.STATE_READY) return
    // The last argument is the failure text, sized from all raw candidates. With 3 it reads
    // "…after trying 3 stream paths." and with 1 the plural "s" is dropped.
    tryNextCandidate(
        candidateOrder,
        onTuneAlternate,
        rawCandidates,
        playbackSession,
        isPlaybackCurrent,
        callbackCandidatePosition,
        callbackAttemptNonce,
        candidateOrderPosition,
        attemptNonce,
        playbackReady,
        infoVisible,
        finalFailure,
        "Playback timed out after trying ${rawCandidates.size} stream path${if (rawCandidates.size == 1) "" else "s"}."
    )
}

/*
 * After a 1200 ms pause, lets the final-failure handler act on a failed tune, but only while this
 * request and this attempt are still the active ones.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.zendalor.iptv.dev.player.PlaybackRequest
import net.zendalor.iptv.dev.player.PlaybackSession

internal suspend fun playbackFinalFailure(
    request: PlaybackRequest,
    onFinalTuneFailure: () -> Boolean,
    playbackSession: PlaybackSession,
    isPlaybackCurrent: () -> Boolean,
    callbackCandidatePosition: Int,
    callbackAttemptNonce: Int,
    candidateOrderPosition: MutableIntState,
    attemptNonce: MutableIntState,
    finalFailure: MutableState<String?>
) {
    // After a short pause, clear the shown error if the final-failure handler takes over.
    delay(1200L)
    // The && chain short-circuits, so onFinalTuneFailure is only called once the request is
    // current and ownsAttempt has matched the captured position and nonce. A false result leaves
    // finalFailure as it is.
    if (request.isCurrent() && ownsAttempt(
            playbackSession,
            isPlaybackCurrent,
            callbackCandidatePosition,
            callbackAttemptNonce,
            candidateOrderPosition,
            attemptNonce
        ) && onFinalTuneFailure()
    ) {
        finalFailure.value = null
    }
}

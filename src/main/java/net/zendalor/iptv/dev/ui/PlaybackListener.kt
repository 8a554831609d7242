/*
 * Routes Media3 player callbacks for one playback attempt into the shared Compose state that
 * drives retries and readiness. Each callback first calls playerOwnsAttempt, comparing the
 * position and nonce captured at construction with the live candidateOrderPosition and
 * attemptNonce, so a listener left over from an earlier attempt does nothing. Errors go to
 * tryNextCandidate, and the ready state sets the flags and reports the candidate. The first
 * rendered frame is forwarded unchanged.
 */
package net.zendalor.iptv.dev.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import net.zendalor.iptv.dev.player.PlaybackSession

/**
 * callbackCandidatePosition and callbackAttemptNonce are fixed snapshots, while the
 * MutableIntState pair holds the live values they are checked against.
 */
internal class PlaybackListener(
    private val rawCandidates: List<String>,
    private val candidateOrder: List<Int>,
    private val callbackCandidatePosition: Int,
    private val player: Player,
    private val playbackSession: PlaybackSession,
    private val isPlaybackCurrent: () -> Boolean,
    private val callbackAttemptNonce: Int,
    private val candidateOrderPosition: MutableIntState,
    private val attemptNonce: MutableIntState,
    private val onTuneAlternate: (String) -> Unit,
    private val playbackReady: MutableState<Boolean>,
    private val infoVisible: MutableState<Boolean>,
    private val finalFailure: MutableState<String?>,
    private val onPlaybackReady: (Int) -> Unit,
    private val activeOriginalCandidateIndex: Int,
    private val onFirstFrameRendered: () -> Unit
) : Player.Listener {
    /**
     * The error code name is both logged and passed on as the failure text for tryNextCandidate.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (!playerOwnsAttempt(
                rawCandidates,
                candidateOrder,
                callbackCandidatePosition,
                player,
                playbackSession,
                isPlaybackCurrent,
                callbackAttemptNonce,
                candidateOrderPosition,
                attemptNonce
            )
        ) return
        Log.e("AxisPlayback", "playerError code=${error.errorCodeName}")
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
            error.errorCodeName
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (!playerOwnsAttempt(
                rawCandidates,
                candidateOrder,
                callbackCandidatePosition,
                player,
                playbackSession,
                isPlaybackCurrent,
                callbackAttemptNonce,
                candidateOrderPosition,
                attemptNonce
            )
        ) return
        Log.i(
            "AxisPlayback",
            "stateChanged state=$playbackState isPlaying=${player.isPlaying} playWhenReady=${player.playWhenReady}"
        )
        // Only STATE_READY changes state; other transitions are just logged. Clearing finalFailure
        // drops any pending failure text once this attempt plays.
        if (playbackState == Player.STATE_READY) {
            playbackReady.value = true
            finalFailure.value = null
            // Reports activeOriginalCandidateIndex, which is kept separate from the position in
            // callbackCandidatePosition.
            onPlaybackReady(activeOriginalCandidateIndex)
        }
    }

    override fun onRenderedFirstFrame() {
        if (!playerOwnsAttempt(
                rawCandidates,
                candidateOrder,
                callbackCandidatePosition,
                player,
                playbackSession,
                isPlaybackCurrent,
                callbackAttemptNonce,
                candidateOrderPosition,
                attemptNonce
            )
        ) return
        onFirstFrameRendered()
    }
}

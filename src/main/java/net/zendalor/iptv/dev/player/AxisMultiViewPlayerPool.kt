/*
 * Keeps a fixed set of ExoPlayer panes that play side by side, with at most one pane audible. Each
 * pane has its own revision counter, and the pool keeps one more for audio. Every operation bumps
 * the relevant counter, then runs its player calls one at a time through step, quitting once a
 * later tune, stopAll, pause or release bumps that counter again. pause records each pane's stream
 * and stops everything; resume re-tunes what was recorded and reapplies the audio owner. After
 * release, every call returns at once.
 */
package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

class AxisMultiViewPlayerPool(
    val players: List<ExoPlayer>,
    private val sourceFactory: (String, Boolean) -> MediaSource,
    private val configureAudioTrack: (ExoPlayer, Boolean) -> Unit,
) {
    /**
     * The pane that gets audio enabled and volume 1; null means every pane stays muted. It
     * survives pause so resume can reapply it, while stopAll clears it.
     */
    private var audioOwnerIndex: Int? = null
    private var audioRevision: Long = 0
    /**
     * One counter per pane, starting at 0. A captured value that still equals the entry means no
     * newer tune, stopAll, pause or release has touched that pane.
     */
    private val paneRevisions = LongArray(players.size)
    private var foreground = true
    private var released = false
    private var recoverStreamsOnResume = false
    /**
     * Filled by pause with one entry per player: the URL with its HTTPS-only flag, or null for a
     * pane that had no media item.
     */
    private val suspendedStreamUrls = mutableListOf<Pair<String, Boolean>?>()

    constructor(
        context: Context,
        paneCount: Int = 3,
    ) : this(
        players = List(paneCount.coerceAtLeast(1)) {
            buildPlayer(context.applicationContext).also { player ->
                player.volume = 0f
                // New players start at zero volume with the audio track type disabled, so no pane
                // is audible until setAudioOwner picks one.
                setAudioTrackEnabled(player, false)
            }
        },
        sourceFactory = sourceFactory(context.applicationContext),
        configureAudioTrack = ::setAudioTrackEnabled,
    )

    private fun current(index: Int, revision: Long): Boolean =
        !released && foreground && paneRevisions[index] == revision

    /**
     * Runs [action] only while [allowed] holds; a failure is rethrown only if the
     * operation is still allowed afterwards. Returns whether it is still allowed.
     */
    private fun step(allowed: () -> Boolean, action: () -> Unit): Boolean {
        if (!allowed()) return false
        try {
            action()
        } catch (failure: Exception) {
            // A failure raised after the operation was superseded or the pool was released is
            // dropped, and false is returned instead.
            if (allowed()) throw failure
            return false
        }
        // Checked again after the action, because code run during the action may have bumped a
        // revision.
        return allowed()
    }

    internal fun tune(index: Int, streamUrl: String?, httpsOnly: Boolean, session: PlaybackSession) {
        val player = players.getOrNull(index) ?: return
        if (!session.isCurrent() || released || !foreground) return
        // Bumping first cancels any earlier tune of this pane that is still between steps. For
        // example, revision 4 becomes 5, and an older run holding 4 fails currentPane at its next
        // step.
        val revision = paneRevisions[index] + 1
        paneRevisions[index] = revision
        fun currentPane() = session.isCurrent() && current(index, revision)
        // A null or blank URL empties and mutes the pane instead of tuning it.
        if (streamUrl.isNullOrBlank()) {
            if (!step(::currentPane) { player.stop() }) return
            if (!step(::currentPane) { player.clearMediaItems() }) return
            step(::currentPane) { player.volume = 0f }
            return
        }
        // Audio is enabled only on the current owner pane; volume is left to setAudioOwner.
        if (!step(::currentPane) { configureAudioTrack(player, audioOwnerIndex == index) }) return
        if (!currentPane()) return
        val source = try {
            sourceFactory(streamUrl, httpsOnly)
        } catch (failure: Exception) {
            if (currentPane()) throw failure
            return
        }
        if (!step(::currentPane) { player.setMediaSource(source) }) return
        if (!step(::currentPane) { player.prepare() }) return
        step(::currentPane) { player.playWhenReady = true }
    }

    fun setAudioOwner(index: Int?) {
        if (released || !foreground) return
        audioOwnerIndex = index
        val revision = audioRevision + 1
        audioRevision = revision
        fun current() = !released && foreground && audioRevision == revision
        // Each pane is muted before its audio track is set. A newer setAudioOwner, stopAll, pause
        // or release bumps audioRevision, and the bare return then ends the whole function.
        players.forEachIndexed { paneIndex, player ->
            val owner = index == paneIndex
            if (!step(::current) { player.volume = 0f }) return
            if (!step(::current) { configureAudioTrack(player, owner) }) return
            if (owner && !step(::current) { player.volume = 1f }) return
        }
    }

    fun stopAll() {
        if (released) return
        // These steps do not require foreground, so stopAll also clears panes while paused.
        val revisions = invalidatePanes()
        audioRevision++
        recoverStreamsOnResume = false
        suspendedStreamUrls.clear()
        audioOwnerIndex = null
        players.forEachIndexed { index, player ->
            fun stillCurrent() = !released && paneRevisions[index] == revisions[index]
            // return@forEachIndexed skips only this pane; the remaining panes are still stopped.
            if (!step(::stillCurrent) { player.stop() }) return@forEachIndexed
            if (!step(::stillCurrent) { player.clearMediaItems() }) return@forEachIndexed
            if (!step(::stillCurrent) { player.volume = 0f }) return@forEachIndexed
            step(::stillCurrent) { configureAudioTrack(player, false) }
        }
    }

    fun pause(screenIsGoingOff: Boolean = false) {
        if (released || !foreground) return
        // foreground is cleared first, so any tune or setAudioOwner in flight fails its next
        // check.
        foreground = false
        val revisions = invalidatePanes()
        audioRevision++
        val streams = players.map { player ->
            player.currentMediaItem?.localConfiguration?.let {
                // A Boolean tag is read back as the httpsOnly flag; any other tag falls back to
                // true.
                it.uri.toString() to (it.tag as? Boolean ?: true)
            }
        }
        suspendedStreamUrls.clear()
        suspendedStreamUrls += streams
        recoverStreamsOnResume = streams.any { it != null }
        players.forEachIndexed { index, player ->
            fun stillSuspended() =
                !released && !foreground && paneRevisions[index] == revisions[index]
            if (!step(::stillSuspended) { player.stop() }) return@forEachIndexed
            if (!step(::stillSuspended) { player.clearMediaItems() }) return@forEachIndexed
            if (!step(::stillSuspended) { player.volume = 0f }) return@forEachIndexed
            step(::stillSuspended) { configureAudioTrack(player, false) }
        }
    }

    internal fun resume(session: PlaybackSession) {
        if (released || !session.isCurrent()) return
        // foreground is restored even when there is nothing to recover, so later tune calls work.
        foreground = true
        if (!recoverStreamsOnResume) return
        // This snapshot is taken before any re-tune. A pane whose entry has moved on since then is
        // skipped rather than overwritten.
        val revisions = paneRevisions.copyOf()
        val streams = suspendedStreamUrls.toList()
        suspendedStreamUrls.clear()
        recoverStreamsOnResume = false
        streams.forEachIndexed { index, stream ->
            if (stream == null || !session.isCurrent() || !current(index, revisions[index])) return@forEachIndexed
            tune(
                index = index,
                streamUrl = stream.first,
                httpsOnly = stream.second,
                session = session,
            )
        }
        // Reapplies the owner kept from before the pause once all panes are re-tuned.
        if (session.isCurrent() && foreground && !released) setAudioOwner(audioOwnerIndex)
    }

    fun release() {
        if (released) return
        released = true
        foreground = false
        // Bumping revisions before releasing makes any running step loop stop instead of calling a
        // released player.
        invalidatePanes()
        audioRevision++
        recoverStreamsOnResume = false
        suspendedStreamUrls.clear()
        players.forEach(ExoPlayer::release)
    }

    private fun invalidatePanes(): LongArray {
        // Bumps every pane at once; callers keep the returned copy to detect a later bump.
        for (index in paneRevisions.indices) paneRevisions[index] += 1
        return paneRevisions.copyOf()
    }

    private companion object {
        fun setAudioTrackEnabled(player: ExoPlayer, enabled: Boolean) {
            // Rebuilds the current parameters with only the audio track type toggled, keeping the
            // other selections.
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !enabled)
                .build()
        }

        fun sourceFactory(appContext: Context): (String, Boolean) -> MediaSource = { streamUrl, httpsOnly ->
            createPlaybackMediaSource(appContext, streamUrl, httpsOnly)
        }

        private fun buildPlayer(appContext: Context): ExoPlayer {
            // Buffers hold 2.5 s minimum and 8 s maximum; playback starts after 0.5 s is buffered,
            // or 1 s after a rebuffer.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2500,
                    8000,
                    500,
                    1000,
                )
                .build()
            val renderersFactory = DefaultRenderersFactory(appContext)
                .forceDisableMediaCodecAsynchronousQueueing()
            return ExoPlayer.Builder(appContext)
                .setRenderersFactory(renderersFactory)
                .setLoadControl(loadControl)
                .build()
        }
    }
}

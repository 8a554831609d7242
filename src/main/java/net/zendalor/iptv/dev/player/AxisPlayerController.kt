/*
 * Drives one ExoPlayer through tune, retry, pause, resume and release so that only the newest
 * command can reach it. Every command bumps requestRevision. Tune, retry and resume then run each
 * player call through step, which checks the revision, the foreground and released flags and,
 * where given, the session before and after the call. A newer command, a pause or a release
 * therefore halts an older chain at its next step.
 */
package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

/**
 * Owns one player and ignores player commands from requests that are no longer current.
 */
class AxisPlayerController internal constructor(
    val player: ExoPlayer,
    private val sourceFactory: (String, Boolean) -> MediaSource,
) {
    /**
     * Source creation uses the application context rather than the context passed in.
     */
    constructor(context: Context) : this(
        player = primaryPlayer(context),
        sourceFactory = sourceFactory(context.applicationContext),
    )

    /**
     * Set by a screen-off pause while media is loaded; resume clears it and rejoins the stream
     * instead of continuing from the paused position.
     */
    private var recoverStreamOnResume = false
    private var released = false
    /**
     * Bumped by every command, so a chain holding an older value is stale.
     */
    private var requestRevision = 0L
    /**
     * False between pause and resume; tune and retry are refused while it is false.
     */
    private var foreground = true

    private fun current(revision: Long) = !released && foreground && requestRevision == revision

    private fun current(session: PlaybackSession, revision: Long) =
        session.isCurrent() && current(revision)

    /**
     * Runs action only if allowed, then returns whether the request is still allowed, so callers
     * stop their chain on false. An exception is rethrown only while the request is current; one
     * raised after it went stale, for example by a release during the call, yields false.
     */
    private fun step(allowed: () -> Boolean, action: () -> Unit): Boolean {
        if (!allowed()) return false
        try {
            action()
        } catch (error: Exception) {
            if (allowed()) throw error
            return false
        }
        return allowed()
    }

    internal fun tune(streamUrl: String?, httpsOnly: Boolean, session: PlaybackSession) {
        // Checked before the increment, so a refused call leaves the running request's revision
        // intact.
        if (!session.isCurrent() || released || !foreground) return
        val revision = ++requestRevision
        val current = { current(session, revision) }
        // A null or blank address stops the player and empties its playlist.
        if (streamUrl.isNullOrBlank()) {
            if (!step(current, player::stop)) return
            if (!step(current, player::clearMediaItems)) return
        } else {
            // Creating and installing the source checks the request between
            // each step, so a stale request cannot reach the player.
            val source = try {
                if (!current()) return
                sourceFactory(streamUrl, httpsOnly)
            } catch (error: Exception) {
                if (current()) throw error else return
            }
            if (!step(current) { player.setMediaSource(source) }) return
            if (!step(current, player::prepare)) return
            if (!step(current) { player.playWhenReady = true }) return
        }
    }

    /**
     * Prepares the installed source again without replacing it.
     */
    internal fun retry(session: PlaybackSession) {
        if (!session.isCurrent() || released || !foreground) return
        val revision = ++requestRevision
        val current = { current(session, revision) }
        if (!step(current, player::prepare)) return
        if (!step(current) { player.playWhenReady = true }) return
    }


    /**
     * Clamps into 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
     */
    fun setVolume(volume: Float) {
        if (released) return
        player.volume = volume.coerceIn(0f, 1f)
    }

    /**
     * Pauses without clearing the source.
     * A pause for the screen going off records that the stream must rejoin when playback returns.
     */
    fun pause(screenIsGoingOff: Boolean = false) {
        if (released) return
        foreground = false
        // Invalidates any tune, retry or resume chain still in progress.
        requestRevision += 1L
        if (screenIsGoingOff && player.mediaItemCount > 0) recoverStreamOnResume = true
        player.pause()
    }

    /** Resumes live playback. After the screen went off, the current stream restarts at its default position. */
    fun resume() {
        if (released) return
        foreground = true
        val revision = ++requestRevision
        val current = { current(revision) }
        // With nothing loaded there is nothing to resume, but the increment above has already
        // invalidated older chains.
        if (player.mediaItemCount == 0) return
        if (recoverStreamOnResume) {
            recoverStreamOnResume = false
            // Stopping, seeking to the default position and preparing again restarts the stream
            // rather than continuing from the paused position.
            if (!step(current, player::stop)) return
            if (!step(current, player::seekToDefaultPosition)) return
            if (!step(current, player::prepare)) return
            if (!step(current) { player.playWhenReady = true }) return
        } else {
            if (!step(current, player::play)) return
        }
    }

    fun release() {
        if (released) return
        // Setting released first makes every pending chain fail its next check, and later calls
        // return at once.
        released = true
        foreground = false
        requestRevision += 1L
        player.release()
    }

    private companion object {
        const val MIB = 1024L * 1024L

        fun primaryPlayer(context: Context): ExoPlayer =
            ExoPlayer.Builder(context).apply {
                val maxMemory = Runtime.getRuntime().maxMemory()
                // Example: a 192 MiB heap gets a 32 MiB target buffer, while heaps above 256 MiB
                // keep the default load control.
                if (maxMemory <= 256L * MIB) {
                    // Small heaps cap the buffer at a sixth of the available memory.
                    setLoadControl(
                        DefaultLoadControl.Builder()
                            .setTargetBufferBytes((maxMemory / 6L).toInt())
                            .build(),
                    )
                }
            }.build()

        fun sourceFactory(appContext: Context): (String, Boolean) -> MediaSource =
            { streamUrl, httpsOnly -> createPlaybackMediaSource(appContext, streamUrl, httpsOnly) }
    }
}

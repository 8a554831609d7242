/*
 * Exercises a two-pane multi-view pool against a local StreamServer: tuning both panes, moving the
 * single audible pane, releasing, and pausing and resuming under sessions from a
 * PlaybackStopBoundary. The pass-through decoder is registered before the pool is built so its
 * players can decode the stream, and tearDown releases the pool before closing the server.
 * audible() and uris() read each pane's state in pane order for the assertions.
 */
package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AxisMultiViewPlayerPoolTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StreamServer()
    private val boundary = PlaybackStopBoundary()
    private lateinit var pool: AxisMultiViewPlayerPool

    @Before
    fun setUp() {
        PlaybackHost.registerPassThroughDecoders()
        pool = AxisMultiViewPlayerPool(context, paneCount = 2)
    }

    @After
    fun tearDown() {
        pool.release()
        server.close()
    }

    /**
     * Pairs each pane's volume with whether its audio track type is enabled; with owner 0 this is
     * [(1f, true), (0f, false)].
     */
    private fun audible() = pool.players.map {
        it.volume to (C.TRACK_TYPE_AUDIO !in it.trackSelectionParameters.disabledTrackTypes)
    }

    private fun uris() = pool.players.map { it.currentMediaItem?.localConfiguration?.uri?.toString() }

    @Test
    fun twoPanesPlayTheAudioOwnerMovesAndReleaseEndsAll() {
        val session = boundary.start()
        val ready = PlaybackHost.becameReady(*pool.players.toTypedArray())
        pool.tune(0, server.url("/live/u/p/1.ts"), false, session)
        pool.tune(1, server.url("/live/u/p/2.ts"), false, session)
        PlaybackHost.runUntil(ready)
        // With no owner chosen, both panes are silent with audio disabled.
        assertEquals(listOf(0f to false, 0f to false), audible())

        pool.setAudioOwner(0)
        assertEquals(listOf(1f to true, 0f to false), audible())
        pool.setAudioOwner(1)
        assertEquals(listOf(0f to false, 1f to true), audible())

        pool.release()
        assertTrue(pool.players.all { it.isReleased })
        // A tune after release sends no request, as the server's request log shows.
        pool.tune(0, server.url("/live/u/p/3.ts"), false, session)
        assertTrue(server.requests.none { it.endsWith("/3.ts") })
    }

    @Test
    fun pauseEmptiesThePanesAndResumeRetunesThemWithTheirOwner() {
        val first = boundary.start()
        pool.tune(1, server.url("/live/u/p/2.ts"), false, first)
        pool.setAudioOwner(1)
        PlaybackHost.runUntil(PlaybackHost.becameReady(pool.players[1]))

        // The session is stopped before pause, in the order the app uses on stop.
        boundary.stop()
        pool.pause()
        assertEquals(listOf(null, null), uris())
        pool.resume(first)
        // Resuming with the stopped session leaves both panes empty.
        assertEquals(listOf(null, null), uris())

        // The listener is added before resume so the retuned pane's ready state is caught.
        val resumed = PlaybackHost.becameReady(pool.players[1])
        pool.resume(boundary.start())
        // Only pane 1, the one that was tuned, gets its stream back, and it is still the audio
        // owner.
        assertEquals(listOf(null, server.url("/live/u/p/2.ts")), uris())
        assertEquals(listOf(0f to false, 1f to true), audible())
        PlaybackHost.runUntil(resumed)
    }
}

package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AxisPlayerControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = StreamServer()
    private val boundary = PlaybackStopBoundary()
    private lateinit var controller: AxisPlayerController

    @Before
    fun setUp() {
        PlaybackHost.registerPassThroughDecoders()
        controller = AxisPlayerController(context)
    }

    @After
    fun tearDown() {
        controller.release()
        server.close()
    }

    @Test
    fun tunePlaysTheStreamAndASecondTuneReplacesIt() {
        val session = boundary.start()
        val firstReady = PlaybackHost.becameReady(controller.player)
        controller.tune(server.url("/live/u/p/1.ts"), false, session)
        PlaybackHost.runUntil(firstReady)
        assertTrue(controller.player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO))
        assertEquals(setOf("/live/u/p/1.ts"), server.requests.toSet())

        val secondReady = PlaybackHost.becameReady(controller.player)
        controller.tune(server.url("/live/u/p/2.ts"), false, session)
        PlaybackHost.runUntil(secondReady)
        assertEquals(server.url("/live/u/p/2.ts"), controller.player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("/live/u/p/2.ts", server.requests.last())
    }

    @Test
    fun aStreamThatCannotBeServedEndsInErrorAndRetryPreparesItAgain() {
        val session = boundary.start()
        server.available = false
        controller.tune(server.url("/live/u/p/9.ts"), false, session)
        PlaybackHost.runUntil { controller.player.playerError != null }
        assertEquals(Player.STATE_IDLE, controller.player.playbackState)

        server.available = true
        val ready = PlaybackHost.becameReady(controller.player)
        controller.retry(session)
        PlaybackHost.runUntil(ready)
        assertNull(controller.player.playerError)
    }

    @Test
    fun anHttpsOnlyServiceNeverOpensAnHttpAddress() {
        controller.tune(server.url("/live/u/p/1.ts"), true, boundary.start())
        PlaybackHost.runUntil { controller.player.playerError != null }
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun stopStartAndCloseOfTheSessionPauseResumeAndReleaseAndAStaleSessionDoesNothing() {
        val first = boundary.start()
        val ready = PlaybackHost.becameReady(controller.player)
        controller.tune(server.url("/live/u/p/1.ts"), false, first)
        PlaybackHost.runUntil(ready)

        // The order MainActivity.onStop, onStart and onDestroy use.
        boundary.stop()
        controller.pause()
        assertFalse(controller.player.playWhenReady)
        controller.tune(server.url("/live/u/p/2.ts"), false, first)
        assertFalse(first.run {})
        assertNull(first.launch(CoroutineScope(Dispatchers.Unconfined), "lane") {})

        val second = boundary.start()
        controller.resume()
        assertTrue(controller.player.playWhenReady)
        assertEquals(server.url("/live/u/p/1.ts"), controller.player.currentMediaItem?.localConfiguration?.uri.toString())
        controller.tune(server.url("/live/u/p/2.ts"), false, first)
        assertEquals(server.url("/live/u/p/1.ts"), controller.player.currentMediaItem?.localConfiguration?.uri.toString())

        boundary.close()
        controller.release()
        assertTrue(controller.player.isReleased)
        assertFalse(second.isCurrent())
        assertFalse(boundary.start().isCurrent())
    }
}

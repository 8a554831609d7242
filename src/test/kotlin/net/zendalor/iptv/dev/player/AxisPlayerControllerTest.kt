package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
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
    fun tunePlaysTheProviderStreamAndASecondTuneReplacesIt() {
        val provider = XtreamStandInServer().start()
        try {
            val credentials = ProviderCredentials("demo", "stand-in-pass", provider.baseUrl)
            val xtream = XtreamLiveTvProvider()
            val auth = runBlocking { xtream.authenticate(credentials) }
            // Takes the first stream candidate the provider builds for channel 101, and for 102 on
            // the next line.
            val first = xtream.buildLiveStreamCandidates(credentials, "101", auth, null).first()
            val second = xtream.buildLiveStreamCandidates(credentials, "102", auth, null).first()
            val session = boundary.start()
            val firstReady = PlaybackHost.becameReady(controller.player)
            controller.tune(first, false, session)
            PlaybackHost.runUntil(firstReady)
            // A selected video track shows that the registered pass-through decoder handled the
            // stream.
            assertTrue(controller.player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO))

            val secondReady = PlaybackHost.becameReady(controller.player)
            controller.tune(second, false, session)
            PlaybackHost.runUntil(secondReady)
            // The second tune with the same session replaces the media item rather than queueing
            // it.
            assertEquals(second, controller.player.currentMediaItem?.localConfiguration?.uri.toString())
        } finally {
            provider.stop()
        }
    }

    @Test
    fun aStreamThatCannotBeServedEndsInErrorAndRetryPreparesItAgain() {
        val session = boundary.start()
        // While unavailable, the server answers 404, so the player reaches an error and goes idle.
        server.available = false
        controller.tune(server.url("/live/u/p/9.ts"), false, session)
        PlaybackHost.runUntil { controller.player.playerError != null }
        assertEquals(Player.STATE_IDLE, controller.player.playbackState)

        server.available = true
        val ready = PlaybackHost.becameReady(controller.player)
        // Retry with the still-current session prepares the stream again; reaching ready clears
        // the error.
        controller.retry(session)
        PlaybackHost.runUntil(ready)
        assertNull(controller.player.playerError)
    }

    @Test
    fun anHttpsOnlyServiceNeverOpensAnHttpAddress() {
        // The true flag marks the service as HTTPS-only; the http address fails without a single
        // request reaching the server.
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
        // Pausing after the stop clears playWhenReady but keeps the 1.ts item for resume.
        controller.pause()
        assertFalse(controller.player.playWhenReady)
        // This tune uses the stopped session and is ignored, as the 1.ts check after resume shows.
        controller.tune(server.url("/live/u/p/2.ts"), false, first)
        // A stopped session's run returns false and its launch returns null, so work tied to it
        // never starts.
        assertFalse(first.run {})
        assertNull(first.launch(CoroutineScope(Dispatchers.Unconfined), "lane") {})

        val second = boundary.start()
        controller.resume()
        assertTrue(controller.player.playWhenReady)
        assertEquals(server.url("/live/u/p/1.ts"), controller.player.currentMediaItem?.localConfiguration?.uri.toString())
        // first stays stale after a newer session starts, so its tune still changes nothing.
        controller.tune(server.url("/live/u/p/2.ts"), false, first)
        assertEquals(server.url("/live/u/p/1.ts"), controller.player.currentMediaItem?.localConfiguration?.uri.toString())

        // Closing ends the current session, and every later start returns a session that is not
        // current.
        boundary.close()
        controller.release()
        assertTrue(controller.player.isReleased)
        assertFalse(second.isCurrent())
        assertFalse(boundary.start().isCurrent())
    }
}

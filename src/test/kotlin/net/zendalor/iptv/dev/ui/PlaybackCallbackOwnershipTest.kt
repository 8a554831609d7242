/*
 * Calls the free functions toggleChannelFavorite, tuneAfterDelay, tune and exitMultiView with a
 * real PlaybackStopBoundary session and a LiveTvNavigation for service s1 with channels a and b.
 * The owner helper builds that navigation with a selected, plus a LiveTvGuideContext tied to
 * favourites scope "scope-1". Each call is given an epoch state and a playing key, and the checks
 * show a call takes effect only when these still match. Coroutines started on the shared
 * SupervisorJob scope are cancelled after each test.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.player.PlaybackStopBoundary
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourite toggles and the delayed tune, both gated on the guide owning playback callbacks. */
@RunWith(RobolectricTestRunner::class)
class PlaybackCallbackOwnershipTest {
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * One started session is shared by every call in a test, so all of them see the same stop
     * boundary.
     */
    private val session = PlaybackStopBoundary().start()
    private val channels = listOf("a", "b").map {
        // Each channel lists an https candidate first and an http one second, so the tune test can
        // tell which candidate was used.
        AxisChannel(AxisChannelId(it), 0, it, "News", streamCandidates = listOf("https://cdn.test/$it.ts", "http://cdn.test/$it.ts"), nowTitle = "", nowTime = "", nextTitle = "")
    }

    @After
    fun stop() = scope.cancel()

    /** A guide for service s1 on [server], with channel a playing at session epoch 0. */
    private fun owner(server: String): Triple<LiveTvGuideContext, LiveTvNavigation, ServiceChannelKey> {
        // Only the server address varies between calls; the delayed-tune test reads its scheme to
        // set the https flag.
        val credentials = ProviderCredentials("demo", "pw", server)
        val service = LiveTvServiceSession(TvServiceRecord("s1", "codename", "Home", 1, 0)).ready(credentials, channels)
        // The lookup returns the service only for id s1; any other id gets null.
        val navigation = LiveTvNavigation("s1") { id -> service.takeIf { id == "s1" } }
        val key = ServiceChannelKey("s1", AxisChannelId("a"))
        // Channel a is selected with playerReady false, so later calls see a as the playing key.
        navigation.select(key, playerReady = false)
        // GuideDataOwner ties the context to scope-1, the same scope the favourite test reads back
        // from the repository.
        return Triple(LiveTvGuideContext(GuideDataOwner("s1", "scope-1"), credentials, channels, scope), navigation, key)
    }

    @Test
    fun favouriteToggleReachesTheRepositoryOnlyWhileTheGuideOwnsPlayback() = runBlocking {
        // A real repository over DataHost, so the stored favourites can be read back through its
        // flow.
        val settings = SettingsRepository(DataHost.start())
        val (context, navigation, key) = owner("http://127.0.0.1:1")
        val epoch = mutableIntStateOf(0)
        val results = mutableListOf<Boolean?>()
        // Each toggle starts from an empty saved lineup and passes the same context both as state
        // and directly; only the channel, the playing key and the epoch state differ between
        // calls.
        suspend fun toggle(channel: AxisChannel, playingKey: ServiceChannelKey) = toggleChannelFavorite(
            settings, "scope-1", channel, channels, SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()),
            { results += it }, session, mutableStateOf(context), context, 0, navigation, playingKey, epoch,
        )
        // Channel a is playing, the key matches and the epoch is 0, so b is stored and true is
        // reported.
        toggle(channels[1], key)
        assertEquals(setOf("b"), settings.favoriteLineup("scope-1").first().ids)
        assertEquals(listOf<Boolean?>(true), results)
        // Another channel playing: the stored favourites stay and no result is reported.
        toggle(channels[0], ServiceChannelKey("s1", AxisChannelId("b")))
        // Moving the epoch state off 0 makes the next toggle stale, even though a is the playing
        // key again.
        epoch.intValue = 1
        toggle(channels[0], key)
        // Neither rejected toggle added a to the stored favourites or reported a result, so b and
        // a single true remain.
        assertEquals(setOf("b"), settings.favoriteLineup("scope-1").first().ids)
        assertEquals(1, results.size)
    }

    @Test
    fun delayedTuneTakesHttpsOnlyFromTheProviderRuleForTheGuideCredentials() = runBlocking {
        // Runs the same delayed tune once for an https server and once for an http server,
        // expecting the https flag to follow the scheme.
        for ((server, httpsOnly) in listOf("https://tv.test" to true, "http://tv.test" to false)) {
            val (context, navigation, key) = owner(server)
            val tuned = mutableListOf<Pair<String?, Boolean>>()
            val dispatched = mutableStateOf<Pair<ServiceChannelKey, Int>?>(null)
            // launch returns a nullable Job; the !! asserts that the launch happened, and join
            // waits for the tune to finish before the checks.
            session.launch(scope, "primary") { request ->
                tuneAfterDelay(
                    request, channels[0], { url, https -> tuned += url to https }, XtreamLiveTvProvider(), key to 0,
                    session, mutableStateOf(context), context, 0, navigation, key, mutableIntStateOf(0),
                    mutableIntStateOf(1), dispatched,
                )
            }!!.join()
            // The tuned URL is the http candidate in both runs, so only the flag, not the URL,
            // depends on the server scheme.
            assertEquals(listOf("http://cdn.test/a.ts" to httpsOnly), tuned)
            // A successful tune records the key together with epoch 0 as the last dispatched pair.
            assertEquals(key to 0, dispatched.value)
        }
        // A stale epoch: nothing is tuned and nothing is recorded as dispatched.
        val (context, navigation, key) = owner("https://tv.test")
        val dispatched = mutableStateOf<Pair<ServiceChannelKey, Int>?>(null)
        session.launch(scope, "primary") { request ->
            tuneAfterDelay(
                request, channels[0], { _, _ -> error("tuned") }, XtreamLiveTvProvider(), key to 0,
                session, mutableStateOf(context), context, 0, navigation, key, mutableIntStateOf(2),
                mutableIntStateOf(0), dispatched,
            )
        }!!.join()
        assertNull(dispatched.value)
    }

    @Test
    fun tuneStepsTheEpochAndMultiViewExitLandsOnTheFocusedPane() {
        val (_, navigation, key) = owner("http://127.0.0.1:1")
        // A real ExoPlayer is built because tune and exitMultiView act on the player; it is
        // released at the end of the test.
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val screen = mutableStateOf(AxisScreen.GUIDE)
        // The candidate starts at 3 so the test can see whether tune keeps it or resets it.
        val candidate = mutableIntStateOf(3)
        val pad = mutableStateOf(false)
        val epoch = mutableIntStateOf(0)
        // Tunes from a to b on the same service s1 while the guide screen is shown.
        tune(session, navigation, "s1", player, key, screen, candidate, pad, epoch, channels[1])
        assertEquals(ServiceChannelKey("s1", AxisChannelId("b")), navigation.playing?.key)
        assertEquals(AxisScreen.LIVE_TV, screen.value)
        // Tuning sets the pad flag to true.
        assertTrue(pad.value)
        // Same service: the candidate index stays; the epoch steps.
        assertEquals(3 to 1, candidate.intValue to epoch.intValue)

        screen.value = AxisScreen.MULTI_VIEW
        // Four panes with b in pane 2, the focused one, so the exit should land on b and not on
        // the primary a.
        val panes = mutableStateOf<List<AxisChannel?>>(listOf(channels[0], null, channels[1], null))
        val focus = mutableIntStateOf(2)
        var audio = 0f to (0 as Int?)
        // The two lambdas write into the audio pair: the first sets the second value and the
        // second sets the volume, which lets the test read both.
        exitMultiView(
            session, navigation, player, channels[0], "s1", screen, focus, panes, listOf(null, null, null), {},
            { audio = audio.first to it }, { audio = it to audio.second }, candidate, pad, epoch,
        )
        // The focused pane's channel is tuned; the primary is heard again and the panes are emptied.
        assertEquals(ServiceChannelKey("s1", AxisChannelId("b")), navigation.playing?.key)
        assertEquals(AxisScreen.LIVE_TV, screen.value)
        // A volume of 1 and a null second value mean the primary player is heard again.
        assertEquals(1f to null, audio)
        assertEquals(List<AxisChannel?>(4) { null } to 0, panes.value to focus.intValue)
        // Unlike the earlier tune, the exit resets the candidate to 0, while the epoch stays at 1.
        assertEquals(0 to 1, candidate.intValue to epoch.intValue)
        player.release()
    }
}

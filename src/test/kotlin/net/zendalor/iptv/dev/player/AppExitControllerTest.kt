/*
 * Checks that leaving the app stops all playback before the hand-over runs. The first test plays a
 * single-player controller and a one-pane pool from a local StreamServer under one session from a
 * PlaybackStopBoundary. The exit controller is given a stop action that pauses both and a leave
 * action that records whether anything still plays or the session is still current. The second
 * test makes the stop action throw and checks that leave still runs exactly once.
 */
package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppExitControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun exitPausesBothKindsOfPlayerThenLeaves() {
        PlaybackHost.registerPassThroughDecoders()
        StreamServer().use { server ->
            val boundary = PlaybackStopBoundary()
            val controller = AxisPlayerController(context)
            val pool = AxisMultiViewPlayerPool(context, paneCount = 1)
            val session = boundary.start()
            // The readiness listeners are added before either tune, so a ready state reached
            // quickly is not missed.
            val ready = PlaybackHost.becameReady(controller.player, *pool.players.toTypedArray())
            controller.tune(server.url("/live/u/p/1.ts"), false, session)
            pool.tune(0, server.url("/live/u/p/2.ts"), false, session)
            PlaybackHost.runUntil(ready)
            val left = mutableListOf<Boolean>()
            // Wired as MainActivity wires it; leave stands for its hand-over to the launcher.
            val exit = AppExitController(boundary, { controller.pause(); pool.pause() }) {
                // Each leave call appends one value, true if any player still plays or the session
                // is still current.
                left += controller.player.isPlaying || pool.players.any { it.isPlaying } || session.isCurrent()
            }
            exit.exit()
            // The repeated exit must not add a second entry, so [false] means leave ran once,
            // after everything had stopped.
            exit.exit()
            assertEquals(listOf(false), left)
            // Sessions started after the exit are not current, so the exit closed the boundary for
            // good.
            assertFalse(boundary.start().isCurrent())
            controller.release()
            pool.release()
        }
    }

    @Test
    fun aFailingStopStillLeavesAndExitRunsOnce() {
        var leaves = 0
        val exit = AppExitController(PlaybackStopBoundary(), { error("stop failed") }) { leaves++ }
        // runCatching lets the test go on whether or not the stop's error escapes exit.
        runCatching { exit.exit() }
        exit.exit()
        assertTrue(exit.isExiting)
        // One leave proves the throwing stop did not block it and the second exit did not repeat
        // it.
        assertEquals(1, leaves)
    }
}

/*
 * Leaving the guide as a user does from the launcher: a held Back returns to full-screen live TV from the
 * guide's drawer and rail and from settings, and Back through the drawer and the rail leaves the app.
 */
package net.zendalor.iptv.dev.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.host.AppDriver
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HoldBackAndExitTest {
    private val context = DataHost.start()
    private val provider = XtreamStandInServer().start()
    private val app = AppDriver()

    @After
    fun stop() {
        app.close()
        provider.stop()
    }

    /** Signs in to the provider stand-in; the first channel plays full screen once its channel info goes. */
    private fun signIn() {
        PlaybackHost.registerPassThroughDecoders()
        app.launch()
        app.enterLogin(provider.baseUrl, "demo", "stand-in-pass")
        assertTrue(app.lines().toString(), app.waitForLiveTv())
    }

    private fun press(vararg keys: String) = keys.forEach { app.press(it); app.pass(200) }

    private fun shows(text: String) = app.lines().any { text in it }

    /** Holds Back; full-screen live TV shows neither the guide nor settings. */
    private fun holdBackToLiveTv() {
        app.hold(KeyEvent.KEYCODE_BACK)
        app.pass(300)
        assertFalse(app.lines().toString(), shows("TV SERVICE 1  ·") || shows("BACK  Return"))
    }

    @Test
    fun holdBackReturnsToLiveTvFromTheGuideAndSettings() {
        signIn()
        // The guide, where a short Back opens the categories drawer; then the rail, as the guide opens again.
        press("BACK", "BACK")
        assertTrue(app.lines().toString(), shows("4 CATEGORIES"))
        holdBackToLiveTv()
        press("BACK", "LEFT")
        assertTrue(app.lines().toString(), shows("BACK  Exit"))
        holdBackToLiveTv()
        // Settings, the rail's second entry (Up stops at its first, Search).
        press("BACK", "UP", "UP", "UP", "DOWN", "OK")
        assertTrue(app.lines().toString(), shows("BACK  Return   •   HOLD BACK  Live TV"))
        holdBackToLiveTv()
        // Manage categories (Settings > Guide & Live TV), where a short Back steps back to the pane.
        press("BACK", "UP", "UP", "UP", "DOWN", "OK", "DOWN", "DOWN", "DOWN", "RIGHT")
        assertTrue(app.lines().toString(), shows("OK  Hide / Show"))
        press("BACK")
        assertTrue(app.lines().toString(), shows("BACK  Return") && !shows("OK  Hide / Show"))
        press("RIGHT")
        holdBackToLiveTv()
    }

    @Test
    fun backThroughTheDrawerAndRailLeavesForTheLauncher() {
        signIn()
        val player = playerView(app.activity.window.decorView)!!.player!!
        assertTrue(player.playWhenReady)
        // The guide, its categories drawer, then the rail, whose Back exits.
        press("BACK", "BACK", "BACK")
        assertTrue(app.lines().toString(), shows("OK  Open    →  Categories    BACK  Exit"))
        assertFalse(app.activity.isFinishing)
        press("BACK")
        assertFalse(player.playWhenReady || player.isPlaying)
        val home = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(app.activity.isFinishing)
    }

    private fun playerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerView(group.getChildAt(it)) } }
}

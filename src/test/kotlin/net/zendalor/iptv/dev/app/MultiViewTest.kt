/*
 * Multi View as a user reaches it from the launcher: three channels in My Channels on a service that
 * allows four connections, Multi View from the quick actions, panes filled from the My Channels picker,
 * the audio following the focus, a pane removed and a pane's channel changed from their menus, and
 * Back to the focused channel full screen.
 */
package net.zendalor.iptv.dev.app

import android.os.SystemClock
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MultiViewTest {
    private val context = DataHost.start()
    private val provider = XtreamStandInServer().start()
    private val app = AppDriver()

    @After
    fun stop() {
        app.close()
        provider.stop()
    }

    @Test
    fun panesAreFilledChangedAndRemovedFromThePickerAndTheirMenus() {
        PlaybackHost.registerPassThroughDecoders()
        app.launch()
        // The stand-in's "family" account allows four connections.
        app.enterLogin(provider.baseUrl, "family", "family-pass")
        expect("News One", 30_000)
        // The guide (a first Back only hides the channel banner while it shows): News One and City News 24
        // from News, Sport Arena from Sports, each held OK; then News One full screen from My Channels.
        repeat(3) { if (!app.waitFor("MY CHANNELS", 0)) press("BACK").also { app.waitFor("MY CHANNELS", 3000) } }
        press("LEFT", "DOWN", "OK")
        expect("City News 24")
        hold()
        press("DOWN")
        hold()
        press("LEFT", "DOWN", "OK")
        expect("Sport Arena")
        hold()
        expect("Added Sport Arena to My Channels")
        press("LEFT", "UP", "UP", "OK")
        app.pass(1_000)
        press("OK")
        app.pass(400)
        press("OK")
        expect("OK   Quick actions")
        app.pass(3_000)
        // Quick actions, Right to Multi View: News One in pane 0, heard.
        press("OK")
        expect("← → ACTION")
        press("RIGHT", "OK")
        app.pass(1_500)
        heard("101")
        // Pane 1's picker: News One plays in pane 0, so picking it only shows the notice.
        press("RIGHT", "OK")
        expect("My Channels")
        press("OK")
        expect("Already playing in another window")
        assertEquals(listOf("News One", "My Channels", "News One", "City News 24", "Sport Arena", "Already playing in another window"), screen())
        // City News 24 fills pane 1 and the focus, and the audio, go to it; Sport Arena fills pane 2.
        press("DOWN", "OK")
        assertEquals(listOf("News One", "City News 24"), screen())
        heard("102")
        press("LEFT", "DOWN", "OK", "DOWN", "DOWN", "OK")
        assertEquals(listOf("News One", "City News 24", "Sport Arena"), screen())
        heard("201")
        // The focus moves up to pane 0 and back down to pane 2, the audio with it.
        press("UP")
        heard("101")
        press("DOWN")
        heard("201")
        // Pane 2's menu removes it; the focus and the audio go back to pane 0.
        press("OK")
        assertEquals(listOf("News One", "City News 24", "Sport Arena", "Sport Arena", "Change channel", "Remove pane"), screen())
        press("DOWN", "OK")
        assertEquals(listOf("News One", "City News 24"), screen())
        heard("101")
        // Pane 1's menu: Change channel opens the picker on City News 24; Sport Arena replaces it.
        press("RIGHT", "OK", "OK", "DOWN", "OK")
        assertEquals(listOf("News One", "Sport Arena"), screen())
        heard("201")
        // Back leaves Multi View: the focused pane's channel plays full screen.
        press("BACK")
        expect("Watching  ·  Sports")
        heard("201")
    }

    private fun press(vararg keys: String) = keys.forEach {
        app.press(it)
        app.pass(100)
    }

    private fun hold() = app.hold(KeyEvent.KEYCODE_DPAD_CENTER)

    private fun expect(text: String, ms: Long = 15_000) {
        if (!app.waitFor(text, ms)) throw AssertionError("Not on screen: $text\n" + app.lines().joinToString("\n"))
    }

    /** The screen's lines without the focus mark. */
    private fun screen() = app.lines().map { it.removePrefix("> ").trim() }

    /** Lets up to three seconds pass until [streamId] is the one stream that a player shown on screen plays aloud. */
    private fun heard(streamId: String) {
        fun views(view: View): List<PlayerView> = when (view) {
            is PlayerView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun heard() = views(app.activity.window.decorView).mapNotNull { it.player }.filter { it.volume > 0f }
            .mapNotNull { it.currentMediaItem?.localConfiguration?.uri?.lastPathSegment?.substringBefore('.') }
        val end = SystemClock.uptimeMillis() + 3_000
        while (heard() != listOf(streamId) && SystemClock.uptimeMillis() < end) app.pass(50)
        assertEquals(listOf(streamId), heard())
    }
}

/*
 * Routine notifications and programme reminders, run from the launcher's activity by remote keys
 * against the provider stand-in: a playlist refresh from Settings, a channel added to My Channels
 * from the guide, and a reminder set in the guide that prompts when its programme starts (Watch
 * tunes it, Dismiss clears it).
 *
 * The app reads the wall clock (System.currentTimeMillis) to decide when a programme starts. The
 * app's classes and the stand-in's are instrumented so that their wall clock is Robolectric's
 * clock, which the main looper runs on: each test sets it a minute before the next half hour and
 * lets time pass by advancing it. ui.LiveTvServiceSession alone stays out (Robolectric's bytecode
 * rewriter fails on it; it reads no clock), hence the prefixes that go around it.
 */
package net.zendalor.iptv.dev.app

import android.os.SystemClock
import java.time.Duration
import java.time.Instant
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.host.AppDriver
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w960dp-h540dp-land-television-xhdpi",
    instrumentedPackages = [
        "net.zendalor.iptv.dev.account.", "net.zendalor.iptv.dev.backup.", "net.zendalor.iptv.dev.data.",
        "net.zendalor.iptv.dev.hoststubs.", "net.zendalor.iptv.dev.licensing.", "net.zendalor.iptv.dev.lineup.",
        "net.zendalor.iptv.dev.model.", "net.zendalor.iptv.dev.player.", "net.zendalor.iptv.dev.provider.",
        "net.zendalor.iptv.dev.security.", "net.zendalor.iptv.dev.transfer.", "net.zendalor.iptv.dev.update.",
        "net.zendalor.iptv.dev.util.",
        "net.zendalor.iptv.dev.ui.A", "net.zendalor.iptv.dev.ui.B", "net.zendalor.iptv.dev.ui.C", "net.zendalor.iptv.dev.ui.D",
        "net.zendalor.iptv.dev.ui.E", "net.zendalor.iptv.dev.ui.F", "net.zendalor.iptv.dev.ui.G", "net.zendalor.iptv.dev.ui.H",
        "net.zendalor.iptv.dev.ui.I", "net.zendalor.iptv.dev.ui.M", "net.zendalor.iptv.dev.ui.N", "net.zendalor.iptv.dev.ui.O",
        "net.zendalor.iptv.dev.ui.P", "net.zendalor.iptv.dev.ui.Q", "net.zendalor.iptv.dev.ui.R", "net.zendalor.iptv.dev.ui.S",
        "net.zendalor.iptv.dev.ui.T", "net.zendalor.iptv.dev.ui.U", "net.zendalor.iptv.dev.ui.V",
        "net.zendalor.iptv.dev.ui.Lif", "net.zendalor.iptv.dev.ui.Lin", "net.zendalor.iptv.dev.ui.LiveC",
        "net.zendalor.iptv.dev.ui.LiveP", "net.zendalor.iptv.dev.ui.LiveS", "net.zendalor.iptv.dev.ui.LiveTvG",
        "net.zendalor.iptv.dev.ui.LiveTvN", "net.zendalor.iptv.dev.ui.Lo",
    ],
)
class NotificationsAndRemindersTest {
    private lateinit var provider: XtreamStandInServer
    private lateinit var app: AppDriver

    @Before
    fun start() {
        DataHost.start()
        val wall = Instant.now().epochSecond
        SystemClock.setCurrentTimeMillis((wall - wall % 1800 + 29 * 60) * 1000L)
        provider = XtreamStandInServer().start()
        PlaybackHost.registerPassThroughDecoders()
        app = AppDriver().launch()
        logIn()
    }

    @After
    fun stop() {
        app.close()
        provider.stop()
    }

    @Test
    fun playlistRefreshFromSettingsShowsANotification() {
        // Guide, the services rail, Settings (opens on TV services), the service card, Refresh playlist.
        keys("BACK", "LEFT", "LEFT", "UP", "OK", "RIGHT", "DOWN", "OK")
        seen(app.waitFor("Playlist refreshed", 5_000))
        seen(app.lines().any { "5 channels refreshed for TV Service 1." in it })
    }

    @Test
    fun addingAChannelToMyChannelsShowsANotification() {
        keys("BACK", "LEFT", "DOWN", "OK")
        app.hold(AppDriver.KEYS.getValue("OK"))
        seen(app.waitFor("Added News One to My Channels", 3_000))
    }

    @Test
    fun reminderPromptsWhenTheProgrammeStartsAndWatchTunesIt() {
        setReminderOnCityNewsAndStartIt()
        keys("OK")
        seen(app.waitFor("Watching", 5_000))
        seen(app.lines().any { "City News 24" in it })
        notSeen(app.lines().any { "Your show is on now" in it })
    }

    @Test
    fun dismissClearsTheReminder() {
        setReminderOnCityNewsAndStartIt()
        keys("RIGHT", "OK")
        notSeen(app.lines().any { "Your show is on now" in it || "On now" in it })
        // The services menu no longer offers Reminders.
        keys("LEFT", "LEFT")
        seen(app.lines().any { "TV services" in it })
        notSeen(app.lines().any { "Reminders" in it })
    }

    /**
     * In the guide's News category, OK on City News 24's next programme (Traffic and Weather, at the
     * half hour) sets a reminder; a held Back returns to live TV (setting the five-minute warning
     * aside), and once the clock passes the half hour the card shows and the services menu's
     * Reminders opens the prompt.
     */
    private fun setReminderOnCityNewsAndStartIt() {
        keys("BACK", "LEFT", "DOWN", "OK", "DOWN", "RIGHT", "OK")
        seen(app.lines().any { "REMINDER SET" in it })
        app.hold(AppDriver.KEYS.getValue("BACK"))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        seen(app.waitFor("On now", 3_000))
        keys("LEFT", "LEFT", "DOWN", "OK")
        seen(app.lines().any { "Your show is on now" in it })
        seen(app.lines().any { "Traffic and Weather" in it })
    }

    private fun seen(condition: Boolean) = assertTrue(app.lines().joinToString("\n"), condition)

    private fun notSeen(condition: Boolean) = assertFalse(app.lines().joinToString("\n"), condition)

    private fun keys(vararg names: String) = names.forEach { app.press(it); app.pass(300) }

    /** Signs in as login-and-play.steps does; the first channel then plays full screen. */
    private fun logIn() {
        app.pass(3000)
        for (text in listOf(provider.baseUrl, "demo", "stand-in-pass")) {
            keys("DOWN", "OK")
            app.type(text)
            keys("BACK")
        }
        keys("DOWN", "OK")
        seen(app.waitForLiveTv())
    }
}

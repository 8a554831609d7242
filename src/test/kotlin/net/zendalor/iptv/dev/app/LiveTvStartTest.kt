package net.zendalor.iptv.dev.app

import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.host.AppDriver
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the launcher's activity, the provider's login by remote keys, and the first channel playing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LiveTvStartTest {
    private val context = DataHost.start()
    private val provider = XtreamStandInServer().start()
    private val app = AppDriver()

    @After
    fun stop() {
        app.close()
        provider.stop()
    }

    @Test
    fun aUserSignsInByRemoteAndTheFirstChannelPlays() {
        PlaybackHost.registerPassThroughDecoders()
        app.launch()
        app.enterLogin(provider.baseUrl, "demo", "stand-in-pass")
        app.pass(5_000)
        app.press("OK")
        // The quick actions name the channel that plays and the video track the decoder took.
        assertTrue(app.lines().toString(), app.waitFor("News One"))
        assertTrue(app.waitFor("96×54  •  AVC"))
    }
}

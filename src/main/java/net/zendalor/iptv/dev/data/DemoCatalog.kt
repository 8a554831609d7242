/*
 * Provides a fixed list of four sample channels for exercising playback, guide navigation and
 * channel switching without a provider. Every entry plays the same public HLS test stream, so the
 * channels differ only in their identifiers, names, categories and the guide text they display.
 */
package net.zendalor.iptv.dev.data

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId

object DemoCatalog {
    private const val DEMO_HLS = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"

    val channels: List<AxisChannel> = listOf(
        AxisChannel(AxisChannelId("AXIS_LOCAL"), 101, "Axis Local", "Local TV", streamUrl = DEMO_HLS, nowTitle = "Foundation Playback Test", nowTime = "Live", nextTitle = "Guide Navigation Test"),
        AxisChannel(AxisChannelId("AXIS_NEWS"), 202, "Axis News", "News", streamUrl = DEMO_HLS, nowTitle = "Remote Navigation Test", nowTime = "Live", nextTitle = "Back-to-TV Test"),
        AxisChannel(AxisChannelId("AXIS_SPORTS"), 310, "Axis Sports", "Sports", streamUrl = DEMO_HLS, nowTitle = "Channel Switching Test", nowTime = "Live", nextTitle = "Focus State Test"),
        AxisChannel(AxisChannelId("AXIS_ENT"), 404, "Axis Entertainment", "Entertainment", streamUrl = DEMO_HLS, nowTitle = "Lower Third Test", nowTime = "Live", nextTitle = "Persistence Test")
    )
}

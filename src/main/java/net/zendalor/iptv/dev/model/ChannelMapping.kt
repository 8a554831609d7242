package net.zendalor.iptv.dev.model

/**
 * Pairs an AxisChannelId with a provider stream id and confidence.
 */
data class ChannelMapping(
    val axisChannelId: AxisChannelId,
    val providerStreamId: String,
    val confidence: Float,
)

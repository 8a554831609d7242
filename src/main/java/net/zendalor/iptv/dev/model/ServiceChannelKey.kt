package net.zendalor.iptv.dev.model

/** Identity of one channel within one service. */
data class ServiceChannelKey(
    val serviceId: String,
    val channelId: AxisChannelId,
)

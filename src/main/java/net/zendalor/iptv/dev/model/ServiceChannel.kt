/*
 * Pairs a channel with its service; key is rebuilt on every access, not cached.
 */
package net.zendalor.iptv.dev.model

/** A channel as it exists in one service. */
data class ServiceChannel(
    val serviceId: String,
    val channel: AxisChannel,
) {
    val key: ServiceChannelKey
        get() = ServiceChannelKey(serviceId = serviceId, channelId = channel.id)
}

/*
 * Passes a channel key's service id and channel id to the change object so that channel gets
 * remembered.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.DefaultTvServiceChange
import net.zendalor.iptv.dev.model.ServiceChannelKey

internal suspend fun rememberChannelAction(
    change: DefaultTvServiceChange,
    key: ServiceChannelKey
) {
    change.rememberChannel(key.serviceId, key.channelId.value)
}

/*
 * Holds one scored search hit and a string key that identifies it.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ProviderEpgProgram

data class AxisSearchResult(
    val kind: AxisSearchKind,
    val channel: AxisChannel,
    val program: ProviderEpgProgram? = null,
    val score: Int,
) {
    /**
     * Channel results without a program put 0 and an empty title into the key, so they differ only
     * by kind and channel ID.
     */
    val key: String = "${kind.name}|${channel.id.value}|${program?.startTimestamp ?: 0L}|${program?.title.orEmpty()}"
}

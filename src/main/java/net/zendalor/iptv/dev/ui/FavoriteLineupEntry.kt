package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.AxisChannel

/** One favorite plus the slot it holds. */
internal data class FavoriteLineupEntry(
    val channel: AxisChannel,
    val slot: Int,
)

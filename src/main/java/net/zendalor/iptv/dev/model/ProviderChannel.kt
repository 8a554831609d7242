package net.zendalor.iptv.dev.model

/**
 * Provider channel entry; only stream id and raw name are non-null.
 */
data class ProviderChannel(
    val providerStreamId: String,
    val rawName: String,
    val rawCategory: String?,
    val logoUrl: String?,
    val epgChannelId: String?,
    val directSource: String? = null,
)

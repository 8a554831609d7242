/*
 * Immutable record of one channel for display and playback, holding now/next text, optional stream
 * URLs and provider and EPG ids; only nullable or list fields have defaults.
 */
package net.zendalor.iptv.dev.model

data class AxisChannel(
    val id: AxisChannelId,
    val number: Int,
    val displayName: String,
    val category: String,
    val logoUrl: String? = null,
    val streamUrl: String? = null,
    val alternateStreamUrl: String? = null,
    val streamCandidates: List<String> = emptyList(),
    val nowTitle: String,
    val nowTime: String,
    val nextTitle: String,
    val providerStreamId: String? = null,
    val epgChannelId: String? = null,
)

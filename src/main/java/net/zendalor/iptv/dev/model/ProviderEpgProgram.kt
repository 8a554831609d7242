package net.zendalor.iptv.dev.model

/**
 * Short EPG entry reported by a provider.
 */
data class ProviderEpgProgram(
    val title: String,
    val description: String? = null,
    val startTimestamp: Long? = null,
    val stopTimestamp: Long? = null,
    val nowPlaying: Boolean = false,
)

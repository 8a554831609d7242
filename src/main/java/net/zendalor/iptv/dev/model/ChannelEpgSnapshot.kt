/*
 * Current and next programme plus full list; every field defaults empty.
 */
package net.zendalor.iptv.dev.model

data class ChannelEpgSnapshot(
    val current: ProviderEpgProgram? = null,
    val next: ProviderEpgProgram? = null,
    val programs: List<ProviderEpgProgram> = emptyList(),
)

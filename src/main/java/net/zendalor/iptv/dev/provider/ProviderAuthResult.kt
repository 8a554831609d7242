/*
 * Outcome of a provider login; live extensions default to ts alone and base URLs to an empty list.
 */
package net.zendalor.iptv.dev.provider

data class ProviderAuthResult(
    val success: Boolean,
    val message: String? = null,
    val preferredLiveExtension: String = "ts",
    val alternateLiveExtension: String? = null,
    val liveExtensions: List<String> = listOf("ts"),
    val liveBaseUrls: List<String> = emptyList(),
    val accountMetadata: ProviderAccountMetadata? = null,
)

/*
 * Declares what each live TV provider implements: authenticating, listing live channels, fetching
 * a short EPG for one stream, and building playback URLs from the same credentials.
 */
package net.zendalor.iptv.dev.provider

import net.zendalor.iptv.dev.model.ProviderChannel
import net.zendalor.iptv.dev.model.ProviderEpgProgram

/**
 * Seam for live TV services whose authentication, channel shapes, EPG responses and stream URL rules
 * differ from one another.
 */
interface LiveTvProvider {
    val definition: ProviderDefinition

    suspend fun authenticate(credentials: ProviderCredentials): ProviderAuthResult

    suspend fun getLiveChannels(credentials: ProviderCredentials): List<ProviderChannel>

    suspend fun getShortEpg(
        credentials: ProviderCredentials,
        providerStreamId: String,
        limit: Int = 4,
    ): List<ProviderEpgProgram>

    /**
     * The auth result is nullable, so candidate URLs can be asked for without a prior login,
     * unlike buildLiveStreamUrl, which yields a single URL.
     */
    fun buildLiveStreamCandidates(
        credentials: ProviderCredentials,
        providerStreamId: String,
        auth: ProviderAuthResult?,
        directSource: String? = null,
    ): List<String>

    fun buildLiveStreamUrl(
        credentials: ProviderCredentials,
        providerStreamId: String,
        preferredExtension: String = "ts",
        baseUrlOverride: String? = null,
    ): String
}

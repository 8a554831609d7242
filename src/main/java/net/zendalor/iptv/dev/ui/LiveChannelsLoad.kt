/*
 * Fetches the live channel list for the given credentials through the Xtream provider and hands it
 * back unchanged; any exception reaches the caller.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.ProviderChannel
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider

suspend fun loadLiveChannels(
    provider: XtreamLiveTvProvider,
    credentials: ProviderCredentials
): List<ProviderChannel> {
    return provider.getLiveChannels(credentials)
}

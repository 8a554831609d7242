/*
 * Turns provider channel listings into a numbered live catalog and hands it on as a ready load
 * state. The expected order is fetchPresentedChannels, then buildLiveCatalog, then
 * publishLiveCatalog. The two build steps run their per-channel mapping on a worker dispatcher and
 * check for cancellation at each item. Publishing happens only while the caller's isCurrent check
 * still holds.
 */
package net.zendalor.iptv.dev.ui

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.model.ProviderChannel
import net.zendalor.iptv.dev.model.ServiceChannel
import net.zendalor.iptv.dev.provider.LiveTvProvider
import net.zendalor.iptv.dev.provider.ProviderAuthResult
import net.zendalor.iptv.dev.provider.ProviderCredentials

/**
 * One enumeration, retried once after a short delay when empty and
 * [mayRetryEmpty] still allows it. The final result is returned whatever it
 * is; an exception from either attempt propagates.
 */
internal suspend fun fetchPresentedChannels(
    mayRetryEmpty: () -> Boolean,
    fetch: suspend () -> List<ProviderChannel>,
): List<ProviderChannel> {
    val first = fetch()
    // A non-empty first result returns at once, and an empty one also returns at once, with no
    // delay, when retrying is not allowed.
    if (first.isNotEmpty() || !mayRetryEmpty()) return first
    delay(1000L)
    // mayRetryEmpty is asked again because its answer can change during the delay; if it now
    // refuses, the empty first list is returned.
    return if (mayRetryEmpty()) fetch() else first
}

/**
 * Build the presentation catalog on [worker], numbering channels from 1 and
 * checking for cancellation before each channel.
 */
internal suspend fun buildLiveCatalog(
    provider: LiveTvProvider,
    credentials: ProviderCredentials,
    auth: ProviderAuthResult,
    providerChannels: List<ProviderChannel>,
    worker: CoroutineDispatcher = Dispatchers.Default,
): List<AxisChannel> = withContext(worker) {
    // Numbers follow list order, so the third provider channel gets number 3.
    providerChannels.mapIndexed { index, channel ->
        coroutineContext.ensureActive()
        // With an empty candidate list, both streamUrl and alternateStreamUrl end up null.
        val candidates = provider.buildLiveStreamCandidates(
            credentials = credentials,
            providerStreamId = channel.providerStreamId,
            auth = auth,
            directSource = channel.directSource,
        )
        // The id comes only from the stream id, for example stream 42 gives "xtream:42". A null or
        // blank raw category becomes "Uncategorized".
        AxisChannel(
            id = AxisChannelId("xtream:${channel.providerStreamId}"),
            number = index + 1,
            displayName = channel.rawName,
            category = channel.rawCategory?.takeIf { it.isNotBlank() } ?: "Uncategorized",
            logoUrl = channel.logoUrl,
            streamUrl = candidates.firstOrNull(),
            alternateStreamUrl = candidates.getOrNull(1),
            streamCandidates = candidates,
            nowTitle = "Live TV",
            nowTime = "Live",
            nextTitle = "Guide data coming next",
            providerStreamId = channel.providerStreamId,
            epgChannelId = channel.epgChannelId,
        )
    }
}

/**
 * Normalise a catalog into a [LiveTvServiceSession.LoadState.Ready] on
 * [worker] and hand it to [publish] only while the coroutine is active and
 * [isCurrent] holds, both before and after the build.
 */
internal suspend fun publishLiveCatalog(
    serviceId: String,
    credentials: ProviderCredentials,
    channels: List<AxisChannel>,
    isCurrent: () -> Boolean,
    publish: (LiveTvServiceSession.LoadState.Ready) -> Boolean,
    worker: CoroutineDispatcher = Dispatchers.Default,
): Boolean {
    coroutineContext.ensureActive()
    // This early check skips the worker build entirely when the load is already superseded.
    if (!isCurrent()) return false
    val ready = withContext(worker) {
        LiveTvServiceSession.LoadState.Ready(
            serviceId = serviceId,
            credentials = credentials,
            channels = channels.map { channel ->
                coroutineContext.ensureActive()
                ServiceChannel(serviceId = serviceId, channel = channel)
            },
        )
    }
    // Re-check after the build so a cancelled or superseded load never publishes.
    coroutineContext.ensureActive()
    if (!isCurrent()) return false
    // The caller gets false both when the load is stale and when publish itself returns false.
    return publish(ready)
}

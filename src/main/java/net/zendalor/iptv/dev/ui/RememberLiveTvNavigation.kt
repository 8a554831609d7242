/*
 * Keeps one LiveTvNavigation per service and session holder across recompositions.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Remembers a [LiveTvNavigation] for the service, recreated when the service or the sessions change. */
@Composable
internal fun rememberLiveTvNavigation(
    serviceId: String,
    residentSessions: ResidentLiveTvSessions
): LiveTvNavigation = remember(serviceId, residentSessions) {
    // The bound reference ties session lookups to this residentSessions instance.
    LiveTvNavigation(serviceId, residentSessions::session)
}

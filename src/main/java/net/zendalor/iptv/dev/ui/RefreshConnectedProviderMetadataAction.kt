/*
 * Suspending wrapper that hands the registry, credential store, Xtream provider, resident sessions
 * and both Compose state holders unchanged to refreshConnectedProviderAccountMetadata, which does
 * all the work.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

internal suspend fun refreshConnectedProviderMetadataAction(
    registry: TvServiceRegistry,
    store: SecureCredentialStore,
    provider: XtreamLiveTvProvider,
    sessions: ResidentLiveTvSessions,
    tvServicesState: MutableState<List<TvServiceRecord>>,
    activeTvServiceState: MutableState<TvServiceRecord?>
) {
    // The two MutableState objects are passed by reference, so any value that function assigns
    // reaches Compose readers of the service list and the active service.
    refreshConnectedProviderAccountMetadata(
        registry,
        store,
        provider,
        sessions,
        tvServicesState,
        activeTvServiceState
    )
}

/*
 * Refreshes services one after another inside a single suspend call, so each authentication
 * finishes before the next service is tried.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

// Re-authenticates every registered service that has a stored, non-blank password and applies
// the returned account details to the UI state.
internal suspend fun refreshConnectedProviderAccountMetadata(
    registry: TvServiceRegistry,
    store: SecureCredentialStore,
    provider: XtreamLiveTvProvider,
    sessions: ResidentLiveTvSessions,
    servicesState: MutableState<List<TvServiceRecord>>,
    currentServiceState: MutableState<TvServiceRecord?>,
) {
    registry.services().forEach { service ->
        val credentials = store.load(service.serviceId)?.takeIf { it.password.isNotBlank() } ?: return@forEach
        // If authenticate throws, the exception leaves the loop and later services keep their old
        // metadata.
        applyProviderAccountMetadata(
            registry,
            sessions,
            servicesState,
            currentServiceState,
            service.serviceId,
            provider.authenticate(credentials),
        )
    }
}

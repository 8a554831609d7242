/*
 * Preloads live channel catalogs for connected services other than the active one, each time the
 * collected flow emits with its first value true. A first pass makes sure every connected service
 * has a resident session. A second pass starts a load per eligible service through
 * residentSessions.begin, then authenticates, fetches and builds the channels, and publishes them,
 * marking the session ready or errored. After each remote step, residentSessions.isCurrent is
 * checked so that a load replaced meanwhile writes nothing more.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

/**
 * FlowCollector that preloads live catalogs for connected services other than the active one.
 */
internal class ActiveServiceCollector(
    private val tvServiceRegistry: TvServiceRegistry,
    private val credentialStore: SecureCredentialStore,
    private val residentSessions: ResidentLiveTvSessions,
    private val provider: XtreamLiveTvProvider,
    private val connectedTvServiceIds: MutableState<Set<String>>,
    private val activeTvService: MutableState<TvServiceRecord?>,
    private val tvServices: MutableState<List<TvServiceRecord>>
) : FlowCollector<Triple<Boolean, Set<String>, Int>> {
    override suspend fun emit(value: Triple<Boolean, Set<String>, Int>) {
        // Only the Boolean is read; the set and the Int in the triple are ignored here.
        val (active, _) = value
        if (!active) return

        // Ensure resident sessions
        tvServiceRegistry.services().forEach { service ->
            if (service.serviceId in connectedTvServiceIds.value && residentSessions.session(service.serviceId) == null) {
                // This pass has no active-service filter, so the active service also gets a
                // resident session if it is connected.
                residentSessions.retain(LiveTvServiceSession(service))
            }
        }

        tvServiceRegistry.services().forEach { service ->
            currentCoroutineContext().ensureActive()
            // Each service is checked against the active one and the connected set, so changes to
            // that state take effect for services later in the loop.
            if (service.serviceId == activeTvService.value?.serviceId) return@forEach
            if (service.serviceId !in connectedTvServiceIds.value) return@forEach

            // A service with no stored credential or a blank password is skipped silently, and no
            // error is recorded on its session.
            val credential = credentialStore.load(service.serviceId) ?: return@forEach
            if (credential.password.isBlank()) return@forEach

            // A null from begin means no load was started, so the service is skipped.
            val currentLoad = residentSessions.begin(service, credential) ?: return@forEach
            try {
                val authentication = provider.authenticate(currentLoad.credentials)
                currentCoroutineContext().ensureActive()
                // If the load was replaced during authentication, its result is dropped here.
                if (!residentSessions.isCurrent(currentLoad)) return@forEach
                // Account metadata is applied before the success check, so a failed authentication
                // still updates it.
                applyProviderAccountMetadata(tvServiceRegistry, residentSessions, tvServices, activeTvService, currentLoad.serviceId, authentication)
                if (!authentication.success) {
                    residentSessions.error(currentLoad, "TV service authentication failed.")
                    return@forEach
                }

                val rawChannels = provider.getLiveChannels(currentLoad.credentials)
                currentCoroutineContext().ensureActive()
                if (!residentSessions.isCurrent(currentLoad)) return@forEach
                val channels = buildLiveCatalog(provider, currentLoad.credentials, authentication, rawChannels)
                // The load is checked again after the catalog is built, so a replaced load
                // publishes nothing.
                if (!residentSessions.isCurrent(currentLoad)) return@forEach
                if (channels.isEmpty()) {
                    residentSessions.error(currentLoad, "TV service returned no live channels.")
                    return@forEach
                }
                // The currency check is passed along as a callback, and on success the session is
                // marked ready with the published channel state.
                publishLiveCatalog(
                    currentLoad.serviceId,
                    currentLoad.credentials,
                    channels,
                    { residentSessions.isCurrent(currentLoad) },
                    { channelsState -> residentSessions.ready(currentLoad, channelsState) },
                )
            } catch (cancelled: CancellationException) {
                // Only a load that is still current invalidates its session. The exception is
                // rethrown so cancellation keeps propagating and the remaining services are not
                // visited.
                if (residentSessions.isCurrent(currentLoad)) {
                    residentSessions.invalidate(currentLoad.serviceId)
                }
                throw cancelled
            } catch (_: Exception) {
                // Any other failure marks this session errored, and the loop goes on to the next
                // service.
                residentSessions.error(currentLoad, "TV service catalog could not be loaded.")
            }
        }
    }
}

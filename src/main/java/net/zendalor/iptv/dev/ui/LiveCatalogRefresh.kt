/*
 * Runs one catalog refresh as a guarded sequence: resolve the current target, claim a load slot in
 * the resident sessions, authenticate, fetch live categories, build the catalog on the worker
 * dispatcher, then publish. After each suspending step it checks for cancellation and for whether
 * the service is still current, and returns OBSOLETE if it is not.
 */
package net.zendalor.iptv.dev.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import net.zendalor.iptv.dev.provider.LiveTvProvider

/** Refreshes one Live TV service while keeping every user preference intact. */
suspend fun refreshLiveCatalog(
    serviceId: String,
    provider: LiveTvProvider,
    sessions: ResidentLiveTvSessions,
    resolve: (String) -> LiveCatalogRefreshTarget?,
    worker: CoroutineDispatcher = Dispatchers.Default,
): LiveCatalogRefreshResult {
    currentCoroutineContext().ensureActive()
    val target = resolveCurrent(resolve, serviceId)
        ?: return LiveCatalogRefreshResult(LiveCatalogRefreshStatus.UNAVAILABLE)
    // A null load means a refresh for this service is already running. This return happens before
    // the try block, so finishRefresh does not run for it.
    val load = sessions.beginRefresh(target.service, target.credentials)
        ?: return LiveCatalogRefreshResult(LiveCatalogRefreshStatus.ALREADY_LOADING)
    try {
        // True only while this load is still current and re-resolving gives equal credentials. A
        // blank password or a throwing resolver also makes it false.
        fun canPublish() = sessions.isCurrent(load) &&
            resolveCurrent(resolve, serviceId)?.credentials == target.credentials

        return try {
            if (!canPublish()) return LiveCatalogRefreshResult(LiveCatalogRefreshStatus.OBSOLETE)
            val credentials = target.credentials
            val authentication = provider.authenticate(credentials)
            currentCoroutineContext().ensureActive()
            // The check is repeated after each suspending call because the service may have been
            // replaced while that call was running.
            if (!canPublish()) return LiveCatalogRefreshResult(LiveCatalogRefreshStatus.OBSOLETE)
            if (!authentication.success) {
                LiveCatalogRefreshResult(LiveCatalogRefreshStatus.FAILED)
            } else {
                val categories = provider.getLiveChannels(credentials)
                currentCoroutineContext().ensureActive()
                if (!canPublish()) return LiveCatalogRefreshResult(LiveCatalogRefreshStatus.OBSOLETE)
                val catalog = buildLiveCatalog(
                    provider,
                    credentials,
                    authentication,
                    categories,
                    worker,
                )
                currentCoroutineContext().ensureActive()
                if (!canPublish()) return LiveCatalogRefreshResult(LiveCatalogRefreshStatus.OBSOLETE)
                // An empty catalog counts as a failure, so nothing is published.
                if (catalog.isEmpty()) {
                    LiveCatalogRefreshResult(LiveCatalogRefreshStatus.FAILED)
                } else {
                    // canPublish is passed on so publishLiveCatalog can check again just before it
                    // calls sessions.ready for this load.
                    val published = publishLiveCatalog(
                        serviceId = serviceId,
                        credentials = credentials,
                        channels = catalog,
                        isCurrent = ::canPublish,
                        publish = { ready -> sessions.ready(load, ready) },
                        worker = worker,
                    )
                    LiveCatalogRefreshResult(
                        if (published) {
                            LiveCatalogRefreshStatus.UPDATED
                        } else {
                            LiveCatalogRefreshStatus.OBSOLETE
                        },
                        catalog.size.takeIf { published } ?: 0,
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the generic handler below cannot turn it into FAILED.
            throw exception
        } catch (exception: Exception) {
            currentCoroutineContext().ensureActive()
            // An error reports FAILED only if this refresh was still relevant; otherwise it
            // reports OBSOLETE.
            if (canPublish()) {
                LiveCatalogRefreshResult(LiveCatalogRefreshStatus.FAILED)
            } else {
                LiveCatalogRefreshResult(LiveCatalogRefreshStatus.OBSOLETE)
            }
        }
    } finally {
        // Releases the load on every path after beginRefresh succeeded, including early returns
        // and exceptions.
        sessions.finishRefresh(load)
    }
}

/**
 * A resolver exception, a target for another serviceId and a blank password all give null, which
 * the caller treats as unavailable. Cancellation still propagates.
 */
private fun resolveCurrent(
    resolve: (String) -> LiveCatalogRefreshTarget?,
    serviceId: String,
): LiveCatalogRefreshTarget? = try {
    resolve(serviceId)?.takeIf {
        it.service.serviceId == serviceId && it.credentials.password.isNotBlank()
    }
} catch (exception: CancellationException) {
    throw exception
} catch (_: Exception) {
    null
}

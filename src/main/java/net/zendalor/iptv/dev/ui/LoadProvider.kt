/*
 * Runs one login and channel-catalog attempt for a live TV service and writes its progress into
 * shared Compose state holders. Before launching, it registers the target service with the
 * resident sessions and takes an attempt from that service's load gate. The coroutine then
 * authenticates, fetches channels and builds the catalog, and on the saving path it also persists
 * the account under a mutex before publishing. After every suspending step it checks that the
 * attempt and the presented session are still current, so a newer attempt or a service switch
 * silently drops stale results.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.TvServiceScopeCollisionException
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

// Starts a live TV service login and channel catalog load for the active service.
// With saveOnSuccess the account is stored for the service before the catalog is published.
internal fun loadProvider(
    registry: TvServiceRegistry,
    sessions: ResidentLiveTvSessions,
    provider: XtreamLiveTvProvider,
    scope: CoroutineScope,
    activeTvService: MutableState<TvServiceRecord?>,
    connecting: MutableState<Boolean>,
    connectionError: MutableState<String?>,
    setupLoadState: MutableState<LiveTvServiceSession.LoadState?>,
    tvServices: MutableState<List<TvServiceRecord>>,
    playbackSession: PlaybackSession,
    credentialMutex: Mutex,
    secureStore: SecureCredentialStore,
    repository: SettingsRepository,
    database: EpgCacheDatabase,
    savedCredentials: MutableState<ProviderCredentials?>,
    defaultTvServiceId: MutableState<String?>,
    connectedTvServiceIds: MutableState<Set<String>>,
    credentialRevision: MutableIntState,
    showProviderRecovery: MutableState<Boolean>,
    credentials: ProviderCredentials,
    saveOnSuccess: Boolean,
    retryEmptyAtStartup: Boolean = false,
) {
    // Falls back to the registry default, and can still be null when the registry has no service;
    // the attempt is then keyed by a null service id, and a record is created only on a successful
    // save.
    val targetService = activeTvService.value ?: registry.defaultService()
    targetService?.let { sessions.allowLoading(it.serviceId) }
    // A new session is made only when none is resident, so an existing session keeps its load
    // state.
    if (targetService != null && sessions.session(targetService.serviceId) == null) {
        sessions.retain(LiveTvServiceSession(targetService))
    }
    // Captured before launching so the publish check can tell when the presented session was
    // replaced; if it is null, publishing is allowed only while no session is presented.
    val requestSession = presentedSession(sessions, activeTvService)
    val gate = sessions.loadGate(targetService?.serviceId)
    val attempt = sessions.beginPresented(targetService?.serviceId, credentials)
    scope.launch {
        // Results are only published while this attempt is still current for the session it started on.
        fun canPublish(): Boolean = coroutineContext.isActive &&
            gate.isCurrent(attempt, (activeTvService.value ?: registry.defaultService())?.serviceId) &&
            if (requestSession == null) presentedSession(sessions, activeTvService) == null else presentedSession(sessions, activeTvService)?.isSameSession(requestSession) == true
        if (!canPublish()) return@launch
        // Every later call uses the credentials recorded on the attempt, not the parameter.
        val attemptCredentials = attempt.credentials
        // Only saving attempts show the connecting flag; other attempts report progress through
        // the session load state instead.
        connecting.value = saveOnSuccess
        connectionError.value = null
        setLoadState(sessions, activeTvService, setupLoadState, LiveTvServiceSession.LoadState.Loading)
        val authResult = provider.authenticate(attemptCredentials)
        if (!canPublish()) return@launch
        // Non-saving attempts apply account metadata even when authentication failed, while the
        // saving path applies it only after the account is persisted.
        if (!saveOnSuccess) {
            val authenticatedServiceId = attempt.serviceId
            if (authenticatedServiceId != null) {
                applyProviderAccountMetadata(
                    registry = registry,
                    sessions = sessions,
                    tvServices = tvServices,
                    activeTvService = activeTvService,
                    serviceId = authenticatedServiceId,
                    result = authResult,
                )
            }
        }
        // A saving attempt clears the load state and shows the message as a connection error.
        // Other attempts record an Error state that carries the attempted credentials. Connecting
        // needs no reset on the non-saving side because it was set to false at the start.
        if (!authResult.success) {
            val message = authResult.message ?: "That TV service login didn't work."
            if (saveOnSuccess) {
                setLoadState(sessions, activeTvService, setupLoadState, null)
                connectionError.value = message
                connecting.value = false
            } else {
                setLoadState(
                    sessions,
                    activeTvService,
                    setupLoadState,
                    LiveTvServiceSession.LoadState.Error(
                        credentials = attemptCredentials,
                        message = message,
                    ),
                )
            }
            return@launch
        }

        val authenticatedCatalog = try {
            // The continuation check is false whenever retryEmptyAtStartup is off. Otherwise it
            // also requires both the playback session and this attempt to still be current.
            val catalog = fetchPresentedChannels(
                mayRetryEmpty = {
                    retryEmptyAtStartup && playbackSession.isCurrent() && canPublish()
                },
                fetch = { provider.getLiveChannels(attemptCredentials) },
            )
            catalog
        } catch (loadFailure: Throwable) {
            if (!canPublish()) return@launch
            val message = "Covia logged in, but couldn't load the live channel list."
            if (saveOnSuccess) {
                setLoadState(sessions, activeTvService, setupLoadState, null)
                connectionError.value = message
            } else {
                setLoadState(
                    sessions,
                    activeTvService,
                    setupLoadState,
                    LiveTvServiceSession.LoadState.Error(
                        credentials = attemptCredentials,
                        message = message,
                    ),
                )
            }
            // Unlike the auth failure branch, connecting is cleared here for both paths.
            connecting.value = false
            return@launch
        }
        if (!canPublish()) return@launch
        val channels = buildLiveCatalog(
            provider = provider,
            credentials = attemptCredentials,
            auth = authResult,
            providerChannels = authenticatedCatalog,
        )
        // Rechecked before choosing between the empty and non-empty outcomes, because either
        // outcome writes state.
        if (!canPublish()) return@launch
        // The empty-catalog branch does not return, so the final line still clears connecting.
        if (channels.isEmpty()) {
            val message = "The TV service login worked, but it returned no live channels."
            if (saveOnSuccess) {
                setLoadState(sessions, activeTvService, setupLoadState, null)
                connectionError.value = message
            } else {
                setLoadState(
                    sessions,
                    activeTvService,
                    setupLoadState,
                    LiveTvServiceSession.LoadState.Error(
                        credentials = attemptCredentials,
                        message = message,
                    ),
                )
            }
        } else {
            if (saveOnSuccess) {
                // The mutex serialises account writes between concurrent attempts. The publish
                // check is repeated inside the lock because a newer attempt may have taken over
                // while this one waited.
                credentialMutex.withLock {
                    if (!canPublish()) return@launch
                    // With no target at the start, the first service is created, made active and
                    // given a session, and the setup load state is reset.
                    val record = targetService
                        ?: registry.ensureFirstService().also { created ->
                            activeTvService.value = created
                            sessions.retain(LiveTvServiceSession(created))
                            setupLoadState.value = null
                        }
                    // The old credentials are read before persisting so their EPG scope is still
                    // known. A scope is derived only when the username is non-blank and a server
                    // override is set; otherwise no cleanup happens.
                    val previousCredentials = secureStore.load(record.serviceId)
                    val previousScope = previousCredentials
                        ?.takeIf { it.username.isNotBlank() && !it.genericServerOverride.isNullOrBlank() }
                        ?.let(::buildEpgAccountScope)
                    val newScope = buildEpgAccountScope(attemptCredentials)
                    val persisted = persistServiceAccount(
                        store = secureStore,
                        credentialPersistence = repository,
                        registry = registry,
                        serviceId = record.serviceId,
                        nextCredentials = attemptCredentials,
                    )
                    // On failure nothing below runs, so the saved credentials, connected ids and
                    // revision stay as they were. A scope collision shows its own message.
                    if (persisted.isFailure) {
                        val failure = persisted.exceptionOrNull()
                        setLoadState(sessions, activeTvService, setupLoadState, null)
                        connectionError.value = if (failure is TvServiceScopeCollisionException) {
                            failure.message
                        } else {
                            "The saved TV Service account could not be changed. Preserve its setup before retrying."
                        }
                        connecting.value = false
                        return@launch
                    }
                    secureStore.clear("generic_xtream")
                    // For example, old scope A and new scope B clean up A's cached EPG data on the
                    // IO dispatcher. An identical scope, or no old scope, skips the cleanup.
                    if (previousScope != null && previousScope != newScope) {
                        if (!canPublish()) return@launch
                        withContext(Dispatchers.IO) { deleteOldEpgScope(database, previousScope) }
                        if (!canPublish()) return@launch
                    }
                    savedCredentials.value = attemptCredentials
                    applyProviderAccountMetadata(
                        registry = registry,
                        sessions = sessions,
                        tvServices = tvServices,
                        activeTvService = activeTvService,
                        serviceId = record.serviceId,
                        result = authResult,
                    )
                    // The service list and default are reloaded from the registry because
                    // persisting may have changed them.
                    tvServices.value = registry.services()
                    defaultTvServiceId.value = registry.defaultService()?.serviceId
                    // Set addition leaves the set unchanged when the service id is already
                    // connected.
                    connectedTvServiceIds.value = connectedTvServiceIds.value + record.serviceId
                    // The counter only ever grows, so each successful save yields a new value that
                    // observers can react to.
                    credentialRevision.intValue += 1
                    showProviderRecovery.value = false
                }
            }
            // On the saving path with no initial target, a session was retained above. Otherwise
            // this throws if no session is presented at this point.
            val catalogSession = checkNotNull(presentedSession(sessions, activeTvService))
            val catalogServiceId = catalogSession.serviceId
            // The catalog may only be published to the session this attempt was started for.
            val catalogIsCurrent = {
                isActive &&
                    gate.isCurrent(attempt, attempt.serviceId) &&
                    (attempt.serviceId == null || attempt.serviceId == catalogSession.serviceId) &&
                    presentedSession(sessions, activeTvService)?.isSameSession(catalogSession) == true
            }
            // onReady replaces the presented session with a copy holding the ready state and
            // reports success by returning true.
            val published = publishLiveCatalog(
                serviceId = catalogServiceId,
                credentials = attemptCredentials,
                channels = channels,
                isCurrent = catalogIsCurrent,
                publish = { ready ->
                    val currentSession = presentedSession(sessions, activeTvService)
                    checkNotNull(currentSession).also { session ->
                        sessions.retain(session.withLoadState(ready))
                    }
                    true
                },
            )
            // An unpublished catalog returns early, leaving the connecting flag as it was.
            if (!published) return@launch
        }
        // Reached after a published catalog or an empty result, ending the connecting indicator
        // for saving attempts.
        connecting.value = false
    }
}

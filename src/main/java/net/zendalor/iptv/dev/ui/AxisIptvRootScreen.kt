/*
 * Builds the root state of the live TV app and hands it, inside AxisIptvTheme, to content. On
 * first composition it moves credentials saved under the generic key onto a service and seeds the
 * active service, its credentials and one resident session from the result. Effects keyed on those
 * states then preload the cached EPG, start loadProvider when nothing has loaded yet, and refresh
 * account metadata once the presented session settles. The mutable states, the shared Mutex and
 * the session map are handed to loadProvider, the restore action and content, which all read and
 * write the same instances.
 */
package net.zendalor.iptv.dev.ui

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.backup.AxisLocalBackupManager
import net.zendalor.iptv.dev.data.DefaultTvServiceChange
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceLoginIdentity
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore
import net.zendalor.iptv.dev.transfer.FreshSetupPage

/**
 * Playback, multi-view, restore and exit are delegated to the caller through these callbacks; the
 * composable only passes them on to the restore action and content.
 */
@Composable
fun AxisIptvRoot(
    player: Player,
    playbackSession: PlaybackSession,
    settingsRepository: SettingsRepository,
    credentialStore: SecureCredentialStore,
    provider: XtreamLiveTvProvider,
    onTunePlayer: (streamUrl: String?, httpsOnly: Boolean) -> Unit,
    onRetryPlayer: () -> Unit,
    multiViewPlayers: List<Player>,
    onOpenMultiViewPlayers: () -> Unit,
    onDisposeMultiViewPlayers: () -> Unit,
    onTuneMultiViewPlayer: (slot: Int, streamUrl: String, httpsOnly: Boolean) -> Unit,
    onStopMultiViewPlayers: () -> Unit,
    onSetPrimaryPlayerVolume: (Float) -> Unit,
    onSetMultiViewAudioOwner: (Int?) -> Unit,
    onRestartAfterRestore: () -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val presentation = LocalRoutineNotifications.current
    val tvServiceRegistry = remember(context) { TvServiceRegistry(context.applicationContext) }
    val localBackupManager = remember(context, tvServiceRegistry, settingsRepository, credentialStore) {
        AxisLocalBackupManager(context.applicationContext, tvServiceRegistry, settingsRepository, credentialStore)
    }
    // Moves credentials saved under the legacy generic key onto the default service.
    val migratedServiceAndCredentials = remember(tvServiceRegistry, credentialStore) {
        // A service is picked from the default, or through ensureFirstService only when generic
        // credentials exist. With no default and no generic credentials, the pair becomes (null,
        // null).
        val currentDefault = tvServiceRegistry.defaultService()
        val genericCredentials = credentialStore.load("generic_xtream")
        val service = currentDefault ?: genericCredentials?.let { tvServiceRegistry.ensureFirstService() }
        val directCredentials = service?.let { credentialStore.load(it.serviceId) }
        // Generic credentials are copied only when the chosen service has none of its own. The
        // generic entry is cleared only if reading back the copy succeeds, so a failed save keeps
        // it and still returns it through the elvis fallback.
        val migratedCredentials = (if (directCredentials == null && service != null && genericCredentials != null) {
            credentialStore.save(service.serviceId, genericCredentials)
            credentialStore.load(service.serviceId)?.also {
                credentialStore.clear("generic_xtream")
            }
        } else {
            directCredentials
        }) ?: genericCredentials
        // Credentials with a blank password become null, so the provider load effect below never
        // starts for them and the fresh-setup key sees no credentials.
        service to migratedCredentials?.takeIf { it.password.isNotBlank() }
    }
    // These states take no keys, so they are seeded from the migration once and are later changed
    // only by code that holds the state objects.
    val activeTvService = remember { mutableStateOf(migratedServiceAndCredentials.first) }
    val loadedCredentials = remember {
        mutableStateOf(migratedServiceAndCredentials.second)
    }
    val tvServiceRecords = remember { mutableStateOf(tvServiceRegistry.services()) }
    val defaultTvServiceId = remember {
        mutableStateOf(tvServiceRegistry.defaultService()?.serviceId)
    }
    val defaultServiceChange = remember(tvServiceRegistry, settingsRepository) {
        DefaultTvServiceChange(
            { serviceId -> serviceId != null && tvServiceRegistry.find(serviceId) != null },
            { tvServiceRegistry.defaultService()?.serviceId },
            { serviceId -> serviceId != null && tvServiceRegistry.setDefaultService(serviceId) },
            settingsRepository::setLastSuccessfulChannelId,
        )
    }
    // Computed once: a service counts as connected when its stored password is neither null nor
    // blank. Later changes must be written into this state by whoever holds it.
    val connectedTvServiceIds = remember {
        mutableStateOf(
            tvServiceRegistry.services()
                .filter { service ->
                    val credentials = credentialStore.load(service.serviceId)
                    credentials != null && !credentials.password.isNullOrBlank()
                }
                .map { it.serviceId }
                .toSet(),
        )
    }
    // Bumping this counter re-runs credential reads that are keyed on it, even when the set of
    // service ids stays the same.
    val tvServiceCredentialRevision = remember { mutableIntStateOf(0) }
    // Sessions are keyed by serviceId, and only the migrated service gets one up front.
    val residentLiveTvStates = remember {
        mutableStateMapOf<String, LiveTvServiceSession>().apply {
            migratedServiceAndCredentials.first?.let { service ->
                put(service.serviceId, LiveTvServiceSession(service))
            }
        }
    }
    val residentLiveTvSessions = remember { ResidentLiveTvSessions(residentLiveTvStates) }
    val tvServiceLineups = rememberLineupSync(
        tvServiceRegistry,
        credentialStore,
        settingsRepository,
        residentLiveTvSessions,
    )
    val presentedLiveTvSession = presentedSession(residentLiveTvSessions, activeTvService)
    val loadState = remember { mutableStateOf<LiveTvServiceSession.LoadState?>(null) }
    // The presented session's state wins. The local loadState is used when no session is presented
    // or its state is null.
    val loadStateSnapshot: LiveTvServiceSession.LoadState? =
        presentedLiveTvSession?.loadState ?: loadState.value
    val loadError = remember { mutableStateOf<String?>(null) }
    val showProviderRecovery = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One Mutex instance goes to the restore action, loadProvider and content, so any work that
    // uses it shares a single lock.
    val sqliteMutationMutex = remember { Mutex() }
    // Backup runs on the composition scope and reports through onResult, which lets the lambda
    // return before the work ends.
    val runLocalBackupAction = remember(scope, localBackupManager) {
        { uri: Uri, onResult: (Boolean, String?) -> Unit ->
            scope.launch {
                runLocalBackup(localBackupManager, uri, onResult)
            }
            // The explicit Unit makes the lambda return Unit instead of the Job from launch.
            Unit
        }
    }
    // The callbacks are keys, so passing new callback instances rebuilds the lambda instead of
    // calling stale ones.
    val runLocalRestoreAction = remember(
        scope,
        sqliteMutationMutex,
        localBackupManager,
        onTunePlayer,
        onStopMultiViewPlayers,
        onSetMultiViewAudioOwner,
        onSetPrimaryPlayerVolume,
        onRestartAfterRestore,
    ) {
        { uri: android.net.Uri, onResult: (Boolean, String?) -> Unit ->
            launchServiceMutation(scope, sqliteMutationMutex) {
                restoreLocalBackup(
                    backupManager = localBackupManager,
                    uri = uri,
                    onTunePlayer = onTunePlayer,
                    onStopMultiViewPlayers = onStopMultiViewPlayers,
                    onSetMultiViewAudioOwner = onSetMultiViewAudioOwner,
                    onSetPrimaryPlayerVolume = onSetPrimaryPlayerVolume,
                    onResult = onResult,
                    onRestartAfterRestore = onRestartAfterRestore,
                )
            }
            Unit
        }
    }
    // Loads the cached EPG of an account scope off the main thread.
    val epgCacheDatabase = remember(context) { EpgCacheDatabase(context.applicationContext) }
    val preloadedEpgCacheLoads = remember(epgCacheDatabase, scope) {
        // Each load reads the cache of one account scope on the IO dispatcher and wraps it with
        // the id it was requested for.
        EpgCacheLoads(scope) { serviceId ->
            PreloadedEpgCache(
                accountScope = serviceId,
                channels = withContext(Dispatchers.IO) {
                    loadCachedEpg(settingsRepository, epgCacheDatabase, serviceId)
                },
            )
        }
    }
    // Closing is keyed on the instance, so a replaced loads object is closed when its keys change
    // or the root leaves composition.
    DisposableEffect(preloadedEpgCacheLoads) {
        onDispose { preloadedEpgCacheLoads.close() }
    }
    val preloadedEpgCache = remember {
        mutableStateOf<PreloadedEpgCache?>(null)
    }
    val providerMetadataRefreshComplete = remember { mutableStateOf(false) }
    // The effect is keyed on the credentials value, so changing credentials cancels a pending load
    // and starts one for the new account scope. With no credentials the preloaded cache is
    // cleared.
    LaunchedEffect(loadedCredentials.value) {
        val savedCredentials = loadedCredentials.value
        if (savedCredentials == null) {
            preloadedEpgCache.value = null
        } else {
            preloadedEpgCache.value =
                preloadedEpgCacheLoads.load(buildEpgAccountScope(savedCredentials))
        }
    }
    LaunchedEffect(loadedCredentials.value, showProviderRecovery.value) {
        // loadStateSnapshot is not a key, so a change in load state alone does not restart this
        // effect. It runs again only when credentials or the recovery flag change. It also skips
        // while a connection is in progress or recovery is shown.
        if (loadedCredentials.value != null && loadStateSnapshot == null && !isConnecting.value && !showProviderRecovery.value) {
            loadProvider(
                tvServiceRegistry,
                residentLiveTvSessions,
                provider,
                scope,
                activeTvService,
                isConnecting,
                loadError,
                loadState,
                tvServiceRecords,
                playbackSession,
                sqliteMutationMutex,
                credentialStore,
                settingsRepository,
                epgCacheDatabase,
                loadedCredentials,
                defaultTvServiceId,
                connectedTvServiceIds,
                tvServiceCredentialRevision,
                showProviderRecovery,
                loadedCredentials.value!!,
                false,
                true,
            )
        }
    }
    // If the snapshot changes during the delay, the effect is cancelled and restarted, so the
    // refresh comes 1.5 s after the last change while the state is Ready.
    LaunchedEffect(loadStateSnapshot, providerMetadataRefreshComplete.value) {
        if (
            loadStateSnapshot is LiveTvServiceSession.LoadState.Ready &&
            !providerMetadataRefreshComplete.value
        ) {
            // Refreshes account metadata once, shortly after the lineup is ready.
            delay(1_500)
            refreshConnectedProviderAccountMetadata(
                registry = tvServiceRegistry,
                store = credentialStore,
                provider = provider,
                sessions = residentLiveTvSessions,
                servicesState = tvServiceRecords,
                currentServiceState = activeTvService,
            )
            // Set only after the refresh returns. A cancellation during the delay or the refresh
            // leaves it false, so the next Ready state tries again.
            providerMetadataRefreshComplete.value = true
        }
    }
    LaunchedEffect(residentLiveTvSessions) {
        // snapshotFlow drops equal values, so the ids and revision in the triple make a new
        // connected set or credential revision emit even when the settled flag is unchanged. For
        // example, adding a second connected service while the presented session is Ready triggers
        // a preload of its live catalog.
        snapshotFlow {
            Triple(
                presentedSession(residentLiveTvSessions, activeTvService)?.loadState.let { state ->
                    state is LiveTvServiceSession.LoadState.Ready ||
                        state is LiveTvServiceSession.LoadState.Error
                },
                connectedTvServiceIds.value,
                tvServiceCredentialRevision.value,
            )
        }
            .collect(
                ActiveServiceCollector(
                    tvServiceRegistry,
                    credentialStore,
                    residentLiveTvSessions,
                    provider,
                    connectedTvServiceIds,
                    activeTvService,
                    tvServiceRecords,
                ),
            )
    }
    // Only debuggable builds register this logging effect.
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        LaunchedEffect(residentLiveTvSessions) {
            snapshotFlow {
                // Describes each session by ordinal, state and channel count only.
                residentLiveTvStates.values.sortedBy { it.service.createdOrdinal }.map { session ->
                    val sessionLoadState = session.loadState
                    val state = when (sessionLoadState) {
                        LiveTvServiceSession.LoadState.Loading -> "Loading"
                        is LiveTvServiceSession.LoadState.Ready -> "Ready"
                        is LiveTvServiceSession.LoadState.Error -> "Error"
                        // A session with no load state yet is logged as Idle.
                        null -> "Idle"
                    }
                    // Only Ready states count channels. A Ready session with 250 channels logs
                    // "serviceOrdinal=1 state=Ready channels=250" when its ordinal is 1, and every
                    // other state logs 0.
                    val channels =
                        (sessionLoadState as? LiveTvServiceSession.LoadState.Ready)
                            ?.channels
                            ?.size
                            ?: 0
                    "serviceOrdinal=${session.service.createdOrdinal} state=$state channels=$channels"
                }
            }
                .collect { lines ->
                    lines.forEach { Log.d("AxisIptvRoot", it) }
                }
        }
    }
    // Credentials are read again from the store whenever the records, the connected ids or the
    // revision change.
    val settingsTvServices = remember(
        tvServiceRecords.value,
        connectedTvServiceIds.value,
        tvServiceCredentialRevision.value,
    ) {
        tvServiceRecords.value.map { service ->
            val credentials = credentialStore.load(service.serviceId)
            // A service with no stored credentials maps to empty server and username with no
            // password.
            service.serviceId to TvServiceLoginIdentity(
                credentials?.genericServerOverride.orEmpty(),
                credentials?.username.orEmpty(),
                credentials?.password?.isNotBlank() == true,
            )
        }.toMap()
    }
    val activePlaybackTvService = activeTvService.value
    // This is null when there is no active service or it has no entry in the map.
    val settingsActiveTvService = activePlaybackTvService?.let { service ->
        settingsTvServices[service.serviceId]
    }
    // With no lineups state, content gets no sandbox client.
    val sandboxAccountClient = tvServiceLineups?.sandboxAccountClient
    // The page survives recreation but resets to CHOICE whenever the registry becomes empty or
    // non-empty, or credentials appear or disappear.
    val freshSetupPage = rememberSaveable(
        tvServiceRecords.value.isEmpty(),
        loadedCredentials.value == null,
    ) { mutableStateOf(FreshSetupPage.CHOICE) }
    // Every state object is passed by reference, so content can change the same states that the
    // effects above are keyed on.
    AxisIptvTheme {
        AxisIptvRootContent(
            settingsActiveTvService,
            tvServiceRegistry,
            residentLiveTvSessions,
            provider,
            scope,
            playbackSession,
            sqliteMutationMutex,
            credentialStore,
            settingsRepository,
            epgCacheDatabase,
            false,
            freshSetupPage,
            onExit,
            sandboxAccountClient,
            onRestartAfterRestore,
            loadStateSnapshot,
            runLocalRestoreAction,
            presentedLiveTvSession,
            player,
            tvServiceLineups,
            defaultServiceChange,
            runLocalBackupAction,
            preloadedEpgCacheLoads,
            onTunePlayer,
            multiViewPlayers,
            onOpenMultiViewPlayers,
            onDisposeMultiViewPlayers,
            onTuneMultiViewPlayer,
            onStopMultiViewPlayers,
            onSetPrimaryPlayerVolume,
            onSetMultiViewAudioOwner,
            presentation,
            context,
            settingsTvServices,
            showProviderRecovery,
            isConnecting,
            loadError,
            loadedCredentials,
            activeTvService,
            loadState,
            tvServiceRecords,
            defaultTvServiceId,
            connectedTvServiceIds,
            tvServiceCredentialRevision,
            preloadedEpgCache,
        )
    }
}

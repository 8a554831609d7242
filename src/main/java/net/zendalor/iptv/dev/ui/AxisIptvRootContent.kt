/*
 * Picks one full-screen view from the setup, fresh-setup and load state, and turns each screen's
 * callbacks into updates of the caller's shared Compose state. Credential entry and retries all go
 * through loadProvider, which gets the same long list of state holders each time. Changes to
 * registered services go through launchServiceMutation with the shared serviceMutex, which
 * loadProvider also receives. Service changes follow a fixed order: write to the credential store
 * or registry first, then re-read registeredTvServices, then adjust knownTvServiceIds, then report
 * back through onResult or onServicePairingChanged.
 */
package net.zendalor.iptv.dev.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.data.DefaultTvServiceChange
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceLoginIdentity
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.player.PlaybackSession
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore
import net.zendalor.iptv.dev.transfer.FreshSetupPage
import net.zendalor.iptv.dev.transfer.ProviderTransferScreen
import net.zendalor.iptv.dev.transfer.FreshSetupChoiceScreen

/*
 * Chooses which setup, transfer, error, loading or ready screen to show and wires up its callbacks.
 */
@Composable
internal fun AxisIptvRootContent(
    loginIdentity: TvServiceLoginIdentity?,
    serviceRegistry: TvServiceRegistry,
    residentSessions: ResidentLiveTvSessions,
    provider: XtreamLiveTvProvider,
    scope: CoroutineScope,
    liveTvSession: PlaybackSession,
    serviceMutex: Mutex,
    credentialStore: SecureCredentialStore,
    settingsRepository: SettingsRepository,
    epgDatabase: EpgCacheDatabase,
    normalIptvBackupHostVisible: Boolean,
    freshSetupPage: MutableState<FreshSetupPage>,
    finishFreshSetup: () -> Unit,
    coviaAccountClient: CoviaAccountClient?,
    afterTransferRestore: () -> Unit,
    loadState: LiveTvServiceSession.LoadState?,
    finishSetup: (android.net.Uri, (Boolean, String?) -> Unit) -> Unit,
    liveTvServiceSession: LiveTvServiceSession?,
    transferPlayer: Player,
    provisionedSyncAccess: LineupSyncSettingsAccess,
    defaultService: DefaultTvServiceChange,
    adoptUnifiedService: (android.net.Uri, (Boolean, String?) -> Unit) -> Unit,
    upstreamCredentials: EpgCacheLoads<PreloadedEpgCache>,
    onServicePairingChanged: (String?, Boolean) -> Unit,
    liveTvChannels: List<Player>,
    onRefreshSavedReminders: () -> Unit,
    onSaveReminders: () -> Unit,
    onRemoveReminder: (Int, String, Boolean) -> Unit,
    initialSaveFilters: () -> Unit,
    onRemoveReminders: (Float) -> Unit,
    onChannelSaved: (Int?) -> Unit,
    routinePresentation: RoutineNotificationPresentation,
    applicationContext: Context,
    residentRefreshCredentials: Map<String, TvServiceLoginIdentity>,
    showSettingsSetup: MutableState<Boolean>,
    isCredentialValidationRunning: MutableState<Boolean>,
    credentialValidationError: MutableState<String?>,
    providerCredentials: MutableState<ProviderCredentials?>,
    activeServiceId: MutableState<TvServiceRecord?>,
    credentialsLoaded: MutableState<LiveTvServiceSession.LoadState?>,
    registeredTvServices: MutableState<List<TvServiceRecord>>,
    selectedTvServiceId: MutableState<String?>,
    knownTvServiceIds: MutableState<Set<String>>,
    serviceGeneration: MutableIntState,
    preloadedEpgCache: MutableState<PreloadedEpgCache?>,
) {
    // The first true branch wins, so the order sets priority. The settings setup covers even a
    // Ready session. The fresh-setup pages come before the plain credential screen. If no branch
    // matches, nothing is drawn.
    when {
        // Re-entering credentials from settings. onCancel hides this screen, clears the
        // error and reloads the stored credentials with saveOnSuccess = false. If no credentials are
        // stored, the screen still closes but nothing loads. onValidate trims the server and
        // username. A blank password falls back to the stored one: with "abc" stored, an empty
        // field sends "abc".
        showSettingsSetup.value -> ProviderSetupScreen(
            connecting = isCredentialValidationRunning.value,
            errorMessage = credentialValidationError.value,
            initialServer = loginIdentity?.server.orEmpty(),
            initialUsername = loginIdentity?.username.orEmpty(),
            hasSavedPassword = providerCredentials.value?.password?.isNotBlank() == true,
            onCancel = {
                showSettingsSetup.value = false
                credentialValidationError.value = null
                providerCredentials.value?.let { stored ->
                    loadProvider(
                        serviceRegistry, residentSessions, provider, scope, activeServiceId,
                        isCredentialValidationRunning, credentialValidationError, credentialsLoaded,
                        registeredTvServices, liveTvSession, serviceMutex, credentialStore, settingsRepository,
                        epgDatabase, providerCredentials, selectedTvServiceId, knownTvServiceIds,
                        serviceGeneration, showSettingsSetup, stored, saveOnSuccess = false,
                    )
                }
            },
            onConnect = { server, username, password ->
                val existing = providerCredentials.value
                loadProvider(
                    serviceRegistry, residentSessions, provider, scope, activeServiceId,
                    isCredentialValidationRunning, credentialValidationError, credentialsLoaded,
                    registeredTvServices, liveTvSession, serviceMutex, credentialStore, settingsRepository,
                    epgDatabase, providerCredentials, selectedTvServiceId, knownTvServiceIds,
                    serviceGeneration, showSettingsSetup,
                    ProviderCredentials(username.trim(), password.ifBlank { existing?.password.orEmpty() }, server.trim()),
                    saveOnSuccess = true,
                )
            },
        )

        // The choice and restore pages only show when normalIptvBackupHostVisible is true.
        // Otherwise freshSetupPage has no effect here, and the later branches decide the screen.
        normalIptvBackupHostVisible && freshSetupPage.value == FreshSetupPage.CHOICE -> FreshSetupChoiceScreen(
            onLocalSetup = { freshSetupPage.value = FreshSetupPage.LOCAL },
            onRestoreSetup = { freshSetupPage.value = FreshSetupPage.RESTORE },
            onBack = finishFreshSetup,
        )

        // Restoring a backup through the account client. Back returns to CHOICE, and choosing
        // local setup moves to LOCAL.
        normalIptvBackupHostVisible && freshSetupPage.value == FreshSetupPage.RESTORE -> {
            // coviaAccountClient must be non-null whenever this page is reachable. Otherwise
            // requireNotNull throws IllegalArgumentException during composition.
            val accountClient = requireNotNull(coviaAccountClient)
            ProviderTransferScreen(
                accountClient,
                true,
                onManualSetup = { freshSetupPage.value = FreshSetupPage.LOCAL },
                onBack = { freshSetupPage.value = FreshSetupPage.CHOICE },
                onRestored = afterTransferRestore,
            )
        }

        // First-time setup, shown while no credentials are held and no Ready state exists. Here
        // the password is passed as typed, with no trim and no stored fallback. The
        // pair-via-settings action exists only when the backup host is visible, and it opens the
        // CHOICE page.
        providerCredentials.value == null && loadState !is LiveTvServiceSession.LoadState.Ready -> ProviderSetupScreen(
            connecting = isCredentialValidationRunning.value,
            errorMessage = credentialValidationError.value,
            initialServer = loginIdentity?.server.orEmpty(),
            initialUsername = loginIdentity?.username.orEmpty(),
            hasSavedPassword = false,
            onCancel = if (normalIptvBackupHostVisible) { { freshSetupPage.value = FreshSetupPage.CHOICE } } else null,
            onRestoreBackup = finishSetup,
            onConnect = { server, username, password ->
                loadProvider(
                    serviceRegistry, residentSessions, provider, scope, activeServiceId,
                    isCredentialValidationRunning, credentialValidationError, credentialsLoaded,
                    registeredTvServices, liveTvSession, serviceMutex, credentialStore, settingsRepository,
                    epgDatabase, providerCredentials, selectedTvServiceId, knownTvServiceIds,
                    serviceGeneration, showSettingsSetup,
                    ProviderCredentials(username.trim(), password, server.trim()), saveOnSuccess = true,
                )
            },
        )

        // A null loadState counts as still loading, so the loading screen covers the gap before
        // any load starts.
        loadState == null || loadState is LiveTvServiceSession.LoadState.Loading -> ProviderLoadingScreen()
        // onRetry reloads with the credentials carried inside the Error state, without saving them
        // again. onServiceDetails clears the old error and sets showSettingsSetup, so the next
        // composition takes the first branch.
        loadState is LiveTvServiceSession.LoadState.Error -> ProviderErrorScreen(
            message = loadState.message,
            onRetry = {
                loadProvider(
                    serviceRegistry, residentSessions, provider, scope, activeServiceId,
                    isCredentialValidationRunning, credentialValidationError, credentialsLoaded,
                    registeredTvServices, liveTvSession, serviceMutex, credentialStore, settingsRepository,
                    epgDatabase, providerCredentials, selectedTvServiceId, knownTvServiceIds,
                    serviceGeneration, showSettingsSetup, loadState.credentials, saveOnSuccess = false,
                )
            },
            onServiceDetails = {
                credentialValidationError.value = null
                showSettingsSetup.value = true
            },
        )
        // The TV shell, shown once channels are loaded. It receives every callback for switching,
        // registering, editing and removing services.
        loadState is LiveTvServiceSession.LoadState.Ready -> {
            // Keeps the smart-cast Ready instance under a name, so the arguments below read its
            // fields directly.
            val readyShellState = loadState
            val readyChannels = readyShellState.axisChannels
            // checkNotNull on liveTvServiceSession throws IllegalStateException if a Ready state
            // arrives without a session. After that check, connectionAllowance is read from the
            // same non-null value.
            ReadyTvShell(
                onBackFromTv = finishFreshSetup,
                playerService = transferPlayer,
                liveTvSession = liveTvSession,
                displayChannels = readyChannels,
                loadState = readyShellState,
                residentSessions = residentSessions,
                settingsSyncAccess = provisionedSyncAccess,
                // Re-reads the registry and marks services that were not listed before as known.
                onSetupCancel = {
                    val services = serviceRegistry.services()
                    val previousIds = registeredTvServices.value.mapTo(HashSet()) { it.serviceId }
                    val addedServices = services.filter { it.serviceId !in previousIds }
                    registeredTvServices.value = services
                    knownTvServiceIds.value = knownTvServiceIds.value + addedServices.map { it.serviceId }
                },
                connectedService = checkNotNull(liveTvServiceSession).service,
                connectionLimit = liveTvServiceSession.connectionAllowance,
                registeredServices = registeredTvServices.value,
                selectedServiceId = selectedTvServiceId.value,
                knownServiceIds = knownTvServiceIds.value,
                onServiceAction = { serviceId, onResult ->
                    launchServiceMutation(scope, serviceMutex) {
                        // The default service changes first. If change throws, selectedTvServiceId
                        // and onResult are not reached.
                        defaultService.changeDefault(serviceId)
                        selectedTvServiceId.value = serviceId
                        // onResult receives the same id that was just selected.
                        onResult(serviceId)
                    }
                },
                onUnifiedChannelAction = { key -> scope.launch { rememberChannelAction(defaultService, key) } },
                liveTvProvider = provider,
                settingsRepository = settingsRepository,
                onSignedInSync = adoptUnifiedService,
                onSignOut = finishSetup,
                residentRefreshCredentials = residentRefreshCredentials,
                epgDatabase = epgDatabase,
                epgLoads = upstreamCredentials,
                preloadedEpgCache = preloadedEpgCache.value,
                onOpenFirewalledServer = onServicePairingChanged,
                channels = liveTvChannels,
                onAutoRefresh = onRefreshSavedReminders,
                onSaveAutoRefresh = onSaveReminders,
                onDiscoverProgramming = onRemoveReminder,
                onOpenServiceSetup = initialSaveFilters,
                onRemoveReminders = onRemoveReminders,
                onChannelSaved = onChannelSaved,
                onReconnectServices = {
                    scope.launch {
                        // The registry list is refreshed before reconnecting, so the shell shows
                        // current services while resident sessions reconnect.
                        registeredTvServices.value = serviceRegistry.services()
                        // Reconnection reads credentials from credentialStore, not from
                        // residentRefreshCredentials.
                        residentSessions.reconnectAll(provider, credentialStore)
                    }
                },
                onSwitchService = { serviceId ->
                    residentSessions.activate(serviceId)
                    activeServiceId.value = serviceRegistry.find(serviceId)
                    serviceGeneration.intValue += 1
                },
                onRoutineNotification = { serviceId, onDone ->
                    scope.launch {
                        // onDone runs only after the refresh has posted its notification, so the
                        // shell's completion step waits for it.
                        catalogRefreshAction(
                            applicationContext, serviceRegistry, serviceId, provider, residentSessions, routinePresentation,
                            routinePresentation.beginOperation(), serviceRegistry.find(serviceId)?.displayName.orEmpty(), onDone, credentialStore,
                        )
                    }
                },
                onRegisterService = { serviceId: String, displayName: String, server: String, username: String, password: String, onResult: (Boolean, String?) -> Unit ->
                    launchServiceMutation(scope, serviceMutex) {
                        // The edit is checked with the provider when the account changed, then
                        // saved with the registry, sessions, EPG cache and shared state.
                        TvServiceSaveAction(
                            serviceRegistry, credentialStore, settingsRepository, activeServiceId, epgDatabase, registeredTvServices,
                            knownTvServiceIds, serviceGeneration, preloadedEpgCache, providerCredentials, credentialsLoaded,
                            credentialValidationError, residentSessions, provider, onServicePairingChanged, serviceId, username,
                            password, server, displayName, onResult,
                        )()
                    }
                },
                onUpdateRegisteredCredentials = { displayName: String, newCredentials: ProviderCredentials, onResult: (TvServiceRecord?, String?) -> Unit ->
                    launchServiceMutation(scope, serviceMutex) {
                        // A new service is added only once its login and live channel list check
                        // out; the list and connected ids are refreshed there.
                        authenticateNewTvService(
                            newCredentials, displayName, provider, serviceRegistry, credentialStore, residentSessions,
                            registeredTvServices, activeServiceId, knownTvServiceIds, serviceGeneration, onResult,
                        )
                    }
                },
                onChangeRegisteredPassword = { serviceId: String, password: String, onResult: (Boolean, String?) -> Unit ->
                    launchServiceMutation(scope, serviceMutex) {
                        // Only the stored password changes, and only once the provider accepts it.
                        reauthenticateTvService(
                            serviceId, password, provider, serviceRegistry, credentialStore, residentSessions,
                            registeredTvServices, activeServiceId, knownTvServiceIds, serviceGeneration, onResult,
                        )
                    }
                },
                onRemoveRegisteredService = { serviceId: String, onResult: (Boolean, String?) -> Unit ->
                    launchServiceMutation(scope, serviceMutex) {
                        // Removes the service with its session, credentials, personalization and
                        // EPG cache, unless it is the default or the active one.
                        removeTvService(
                            serviceRegistry, serviceId, onResult, credentialStore, settingsRepository, activeServiceId,
                            residentSessions, registeredTvServices, knownTvServiceIds, serviceGeneration, epgDatabase,
                        )
                    }
                },
                onRefreshRegisteredEpg = { serviceId, onResult ->
                    launchServiceMutation(scope, serviceMutex) {
                        // The EPG refresh uses the stored credentials, settings and the EPG
                        // database. The registry list is re-read after the refresh completes, and
                        // success is reported after that.
                        residentSessions.refreshEpg(serviceId, credentialStore, settingsRepository, epgDatabase)
                        registeredTvServices.value = serviceRegistry.services()
                        onResult(true, null)
                    }
                },
                // Multi View refreshes the services' account details (connections in use) once its panes settle.
                onRefreshAccountMetadata = {
                    scope.launch {
                        refreshConnectedProviderMetadataAction(
                            serviceRegistry, credentialStore, provider, residentSessions, registeredTvServices, activeServiceId,
                        )
                    }
                },
            )
        }
    }
}

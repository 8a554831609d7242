/*
 * Provides helpers for a live-TV root screen that read and write Compose state holders, run
 * Service mutations one at a time, save provider logins and apply provider account metadata. Load
 * state is written to the presented Service's session when there is one, and otherwise to a shared
 * state holder. Saving an account reads the old credentials and the scopes other Services keep,
 * writes or clears the secure store, then reads the value back to confirm it. Metadata updates go
 * to the registry first, then to the Service list, the resident sessions and the selected record.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zendalor.iptv.dev.backup.AxisLocalBackupManager
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.attemptTvServiceAccountChange
import net.zendalor.iptv.dev.data.retainedTvServiceAccountScopes
import net.zendalor.iptv.dev.data.saveTvServiceAccount
import net.zendalor.iptv.dev.provider.ProviderAuthResult
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore

private fun selectedRecord(state: MutableState<TvServiceRecord?>): TvServiceRecord? = state.value

private fun credentials(state: MutableState<ProviderCredentials?>): ProviderCredentials? = state.value

private fun serviceList(state: MutableState<List<TvServiceRecord>?>): List<TvServiceRecord>? = state.value

private fun loadedText(state: MutableState<String?>): String? = state.value

private fun accountScopes(state: MutableState<Set<String>?>): Set<String>? = state.value

private fun currentInt(state: MutableIntState): Int = state.intValue

/**
 * Loading and error state belongs to the session of the presented Service.
 */
internal fun presentedSession(
    sessions: ResidentLiveTvSessions,
    selected: MutableState<TvServiceRecord?>,
): LiveTvServiceSession? = sessions.presented(selectedRecord(selected)?.serviceId)

private fun loadStateOf(state: MutableState<LiveTvServiceSession.LoadState>): LiveTvServiceSession.LoadState = state.value

internal fun setLoadState(
    sessions: ResidentLiveTvSessions,
    selected: MutableState<TvServiceRecord?>,
    loadState: MutableState<LiveTvServiceSession.LoadState?>,
    value: LiveTvServiceSession.LoadState?,
) {
    val session = sessions.presented(selectedRecord(selected)?.serviceId)
    // With no presented session the value goes to the shared holder; otherwise a copy of the
    // session carrying the new load state is retained, so the state stays with that Service.
    if (session == null) setRootLoadState(loadState, value) else sessions.retain(session.withLoadState(value))
}

/** Holds the live session of a Service, flagged as inactive unless it is the presented Service. */
internal fun invalidateLiveService(
    sessions: ResidentLiveTvSessions,
    selected: MutableState<TvServiceRecord?>,
    serviceId: String,
) {
    // Also inactive when nothing is selected, since a null id never equals serviceId.
    sessions.hold(serviceId, clearState = selectedRecord(selected)?.serviceId != serviceId)
}

private fun draftText(state: MutableState<String?>): String? = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun otherFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOtherFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Applies one Service mutation at a time.
 */
internal fun launchServiceMutation(
    scope: CoroutineScope,
    mutex: Mutex,
    action: suspend CoroutineScope.() -> Unit
): Job = scope.launch {
    // withLock suspends until the previous action releases the lock, and it unlocks even when the
    // action throws, so a failing mutation does not block later ones.
    mutex.withLock { action() }
}

/**
 * Collects the account scopes retained by the registered Services, leaving out [exceptServiceId].
 */
internal fun retainedAccountScopes(
    registry: TvServiceRegistry,
    credentialStore: SecureCredentialStore,
    exceptServiceId: String?,
): Set<String> = retainedTvServiceAccountScopes(
    registry.services().map { service -> service.serviceId },
    exceptServiceId,
    credentialStore::loadForBackup,
)

/**
 * Saves the new credentials of a Service and checks that the secure store holds them.
 */
internal suspend fun persistServiceAccount(
    store: SecureCredentialStore,
    credentialPersistence: SettingsRepository,
    registry: TvServiceRegistry,
    serviceId: String,
    nextCredentials: ProviderCredentials?,
): Result<Unit> = attemptTvServiceAccountChange {
    // Read before anything changes, so saveTvServiceAccount gets the credentials as they were.
    val previous = store.loadForBackup(serviceId)
    // This Service's own scopes are excluded, so only scopes still held by other Services count as
    // retained.
    val retainedAccountScopes = retainedAccountScopes(registry, store, exceptServiceId = serviceId)
    saveTvServiceAccount(credentialPersistence, previous, nextCredentials, retainedAccountScopes) { updated ->
        if (updated == null) store.clear(serviceId) else store.save(serviceId, updated)
        // Read-back check: if the stored value differs from what was just saved or cleared (for
        // example, still present after clear), check throws IllegalStateException with this
        // message.
        check(store.loadForBackup(serviceId) == updated) {
            "The TV Service login could not be securely saved."
        }
    }
}

private fun onLocalBackupPicked(
    scope: CoroutineScope,
    backupManager: AxisLocalBackupManager,
    uri: Uri,
    onResult: (Boolean, String?) -> Unit,
) {
    // Runs the backup in the background and returns at once; the outcome and its message arrive
    // later through onResult.
    scope.launch { runLocalBackup(backupManager, uri, onResult) }
}

private fun preloadedEpgCache(state: MutableState<PreloadedEpgCache?>): PreloadedEpgCache? = state.value

private fun pendingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun applyProviderAccountMetadata(
    registry: TvServiceRegistry,
    sessions: ResidentLiveTvSessions,
    tvServices: MutableState<List<TvServiceRecord>>,
    activeTvService: MutableState<TvServiceRecord?>,
    serviceId: String,
    result: ProviderAuthResult,
) {
    // Results without account metadata, or ids the registry does not update, leave every state
    // untouched.
    val metadata = result.accountMetadata ?: return
    val updated = registry.updateProviderAccountMetadata(
        serviceId = serviceId,
        status = metadata.status,
        expirationEpochSeconds = metadata.expirationEpochSeconds,
        maxConnections = metadata.maxConnections,
        activeConnections = metadata.activeConnections,
    ) ?: return
    // The whole list is read again from the registry, so the UI list shows the updated record.
    setTvServiceRecords(tvServices, registry.services())
    sessions.updateService(updated)
    // The selection is replaced only when it is this same Service, so updating another Service
    // never changes what is selected.
    if (selectedRecord(activeTvService)?.serviceId == serviceId) setActiveTvService(activeTvService, updated)
}

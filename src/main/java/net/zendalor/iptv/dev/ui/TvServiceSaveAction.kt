/*
 * Applies an edit to a saved TV service. It merges the submitted login with the stored one and
 * checks it with the Xtream provider only when the account materially changed. It then persists
 * the login and brings the registry, resident sessions, EPG cache and Compose state into line with
 * it. TvServiceSaveAction takes every state holder it mutates plus the submitted form values, and
 * it is run once by calling it as a suspend function. Each path reports through onResult once:
 * false with a message on an early return, or true with null at the end.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.TvServiceScopeCollisionException
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.provider.ProviderAuthResult
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

internal class TvServiceSaveAction(
    private val tvServiceRegistry: TvServiceRegistry,
    private val credentialStore: SecureCredentialStore,
    private val settingsRepository: SettingsRepository,
    private val activeTvServiceState: MutableState<TvServiceRecord?>,
    private val epgCacheDatabase: EpgCacheDatabase,
    private val tvServicesState: MutableState<List<TvServiceRecord>>,
    private val connectedTvServiceIdsState: MutableState<Set<String>>,
    private val credentialRevisionState: MutableIntState,
    private val preloadedEpgCacheState: MutableState<PreloadedEpgCache?>,
    private val savedCredentialsState: MutableState<ProviderCredentials?>,
    private val setupLoadStateState: MutableState<LiveTvServiceSession.LoadState?>,
    private val connectionErrorState: MutableState<String?>,
    private val residentSessions: ResidentLiveTvSessions,
    private val provider: XtreamLiveTvProvider,
    private val onTunePlayer: (String?, Boolean) -> Unit,
    private val serviceId: String,
    private val username: String,
    private val password: String,
    private val server: String,
    private val displayName: String,
    private val onResult: (Boolean, String?) -> Unit,
) {
    suspend operator fun invoke() {
        val existingRecord = tvServiceRegistry.find(serviceId)
        if (existingRecord == null) {
            onResult(false, "Covia couldn't find that saved TV Service.")
            return
        }
        // If the stored login cannot be read, the action stops before anything is written, so the
        // existing setup is left untouched.
        val storedCredentials = try {
            credentialStore.loadForBackup(serviceId)
        } catch (e: Exception) {
            onResult(false, "A saved TV Service login could not be read. The setup was kept.")
            return
        }
        // A blank password field keeps the stored password. For example, a rename-only edit
        // submits an empty password and reuses the saved one, so hasPassword stays true whenever a
        // password was saved.
        val effectiveSubmittedPassword = password.ifBlank {
            storedCredentials?.password.orEmpty()
        }
        val credentials = ProviderCredentials(
            username = username.trim(),
            password = effectiveSubmittedPassword,
            genericServerOverride = server.trim(),
        )
        val hasPassword = credentials.password.isNotBlank()
        // True when no login is stored, when the trimmed username or server differs, or when a new
        // password was typed. A rename with the same username and server is false and skips
        // re-authentication.
        val materialAccountChanged =
            storedCredentials == null ||
                storedCredentials.username.trim() != credentials.username ||
                storedCredentials.genericServerOverride?.trim().orEmpty() !=
                credentials.genericServerOverride?.trim().orEmpty() ||
                password.isNotBlank()
        // This check runs on the trimmed values, so a username or server made only of whitespace
        // is rejected.
        if (credentials.username.isBlank() || credentials.genericServerOverride.isNullOrBlank()) {
            onResult(false, "Server address and username are required.")
            return
        }
        var verifiedClassification: ProviderAuthResult? = null
        // Only a usable password on a changed account is verified against the provider.
        if (hasPassword && materialAccountChanged) {
            val authResult = provider.authenticate(credentials)
            if (!authResult.success) {
                onResult(false, authResult.message ?: "Those TV service details didn't work.")
                return
            }
            verifiedClassification = authResult
            // A channel fetch that throws, or that returns an empty list, rejects the save even
            // though authentication succeeded. Nothing has been persisted at that point.
            val channels = runCatching { provider.getLiveChannels(credentials) }.getOrElse {
                onResult(false, "Covia logged in, but couldn't verify the live channel list for ${existingRecord.displayName}.")
                return
            }
            if (channels.isEmpty()) {
                onResult(false, "The TV service login worked, but it returned no live channels.")
                return
            }
        }
        // The old scope is built only when the stored login had both a username and a server.
        // Otherwise it is null, and no EPG pruning or connection-limit reset follows.
        val oldAccountScope = storedCredentials
            ?.takeIf { it.username.isNotBlank() && !it.genericServerOverride.isNullOrBlank() }
            ?.let { buildEpgAccountScope(it) }
        val newAccountScope = buildEpgAccountScope(credentials)
        val persisted = persistServiceAccount(
            credentialStore,
            settingsRepository,
            tvServiceRegistry,
            serviceId,
            credentials,
        )
        if (persisted.isFailure) {
            val failure = persisted.exceptionOrNull()
            // A scope collision shows its own message to the user. Any other persistence failure
            // gets a generic message.
            onResult(
                false,
                if (failure is TvServiceScopeCollisionException) {
                    failure.message
                } else {
                    "The TV Service change could not complete. Preserve the saved setup and retry only after checking it."
                },
            )
            return
        }
        // Resident sessions are invalidated only when the new credentials are not equal to the
        // stored ones, so a rename alone keeps the live session.
        if (storedCredentials != credentials) invalidateLiveService(residentSessions, activeTvServiceState, serviceId)
        if (oldAccountScope != null && oldAccountScope != newAccountScope) {
            // Pruning deletes cached EPG data for the previous account on the IO dispatcher, and
            // only when the account scope actually changed.
            withContext(Dispatchers.IO) {
                deleteOldEpgScope(epgCacheDatabase, oldAccountScope)
            }
        }
        // A changed account scope resets the connection limit to 1. Otherwise the record's
        // existing limit is kept.
        val connectionLimit = if (oldAccountScope != null && oldAccountScope != newAccountScope) 1 else existingRecord.connectionLimit
        val updatedRecord = tvServiceRegistry.updateService(
            serviceId = serviceId,
            displayName = displayName,
            connectionLimit = connectionLimit,
        ) ?: existingRecord
        // Provider metadata is applied only when authentication ran in this call. That happens
        // only for a changed account with a password.
        verifiedClassification?.let { classification -> applyProviderAccountMetadata(tvServiceRegistry, residentSessions, tvServicesState, activeTvServiceState, serviceId, classification) }
        // The record is read again after the metadata update, so sessions and the active state get
        // the newest version. If it is missing, updatedRecord is used instead.
        val updatedRecordFromLedger = tvServiceRegistry.find(serviceId) ?: updatedRecord
        residentSessions.updateService(updatedRecordFromLedger)
        tvServicesState.value = tvServiceRegistry.services()
        // A service counts as connected only while a password is available. Without one it is also
        // dropped from the resident sessions, not just allowed to idle.
        connectedTvServiceIdsState.value = if (hasPassword) {
            connectedTvServiceIdsState.value + serviceId
        } else {
            connectedTvServiceIdsState.value - serviceId
        }
        if (hasPassword) residentSessions.allowLoading(serviceId) else residentSessions.remove(serviceId)
        // The revision is bumped on every successful save, so anything keyed on it reloads.
        credentialRevisionState.intValue += 1
        // Only the UI state of the currently active service is reset. With a usable changed login,
        // the preloaded EPG is cleared and the new credentials are published. With no password,
        // the credentials are cleared and the player is tuned to nothing.
        if (activeTvServiceState.value?.serviceId == serviceId) {
            activeTvServiceState.value = updatedRecordFromLedger
            if (hasPassword && storedCredentials != credentials) {
                preloadedEpgCacheState.value = null
                savedCredentialsState.value = credentials
                setLoadState(residentSessions, activeTvServiceState, setupLoadStateState, null)
                connectionErrorState.value = null
            } else if (!hasPassword) {
                savedCredentialsState.value = null
                setLoadState(residentSessions, activeTvServiceState, setupLoadStateState, null)
                connectionErrorState.value = null
                onTunePlayer(null, false)
            }
        }
        // Success is reported only after every registry, session and state update above has
        // finished.
        onResult(true, null)
    }
}

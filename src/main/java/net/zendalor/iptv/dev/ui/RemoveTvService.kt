/*
 * Checks that the service exists and is neither the default nor the active one. It then resolves
 * the service's account scope and the scopes other services keep, and removes it through the
 * settings repository, where registry, credential and UI state updates run. Each check fails
 * before anything changes and reports through onResult. EPG cache cleanup runs last, only after
 * removal has succeeded.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.removeTvServiceAccount
import net.zendalor.iptv.dev.data.retainedTvServiceAccountScopes
import net.zendalor.iptv.dev.data.tvServiceAccountScope
import net.zendalor.iptv.dev.security.SecureCredentialStore

/**
 * Removes a saved TV Service unless it is the default or the active one, then drops
 * its EPG cache scope when no remaining service still uses that scope.
 */
internal suspend fun removeTvService(
    tvServiceRegistry: TvServiceRegistry,
    serviceId: String,
    onResult: (Boolean, String?) -> Unit,
    credentialStore: SecureCredentialStore,
    settingsRepository: SettingsRepository,
    activeTvService: MutableState<TvServiceRecord?>,
    residentSessions: ResidentLiveTvSessions,
    tvServices: MutableState<List<TvServiceRecord>>,
    connectedTvServiceIds: MutableState<Set<String>>,
    credentialRevision: MutableIntState,
    epgCacheDatabase: EpgCacheDatabase
) {
    val record = tvServiceRegistry.find(serviceId) ?: run {
        onResult(false, "Covia couldn't find that saved TV Service.")
        return
    }
    val fallback = tvServiceRegistry.defaultService()
    // Comparing against both the registry default and the live active service keeps the session
    // from losing the service it runs on or falls back to.
    if (fallback?.serviceId == serviceId || activeTvService.value?.serviceId == serviceId) {
        onResult(
            false,
            "The default or startup TV service can't be removed while this session is open."
        )
        return
    }
    // The scope comes from a backup-style credential load, and any failure aborts, so a scope is
    // never guessed.
    val scope = try {
        tvServiceAccountScope(credentialStore.loadForBackup(serviceId))
    } catch (error: Exception) {
        onResult(false, "The saved TV Service setup could not be verified for removal. Nothing was removed.")
        return
    }
    // These are the scopes still used by services other than this one, so shared cache data is
    // kept.
    val retainedScopes = try {
        retainedTvServiceAccountScopes(tvServiceRegistry.services().map { it.serviceId }, serviceId, credentialStore::loadForBackup)
    } catch (error: Exception) {
        onResult(false, "The saved TV Service setup could not be verified for removal. Nothing was removed.")
        return
    }
    try {
        removeTvServiceAccount(
            settingsRepository = settingsRepository,
            serviceId = serviceId,
            accountScope = scope,
            retainedAccountScopes = retainedScopes
        ) {
            // A false result means the registry changed underneath, and throwing makes
            // removeTvServiceAccount fail as a whole instead of leaving partial state.
            if (!tvServiceRegistry.removeService(serviceId)) {
                throw IllegalStateException("The saved TV Service registry changed during removal.")
            }
            credentialStore.clear(serviceId)
            residentSessions.remove(serviceId)
            tvServices.value = tvServiceRegistry.services()
            connectedTvServiceIds.value -= serviceId
            credentialRevision.intValue += 1
            // Success is reported here, before the cache cleanup below runs.
            onResult(true, null)
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: Exception) {
        onResult(false, "The TV Service removal did not complete. Preserve this device's data before retrying.")
        return
    }
    // For example, scope "s1" with retained scopes {"s1"} is kept, while with {"s2"} it is
    // deleted. Deletion errors are swallowed because success was already reported.
    if (scope != null && scope !in retainedScopes) {
        withContext(Dispatchers.IO) {
            runCatching { epgCacheDatabase.deleteScope(scope) }
        }
    }
}

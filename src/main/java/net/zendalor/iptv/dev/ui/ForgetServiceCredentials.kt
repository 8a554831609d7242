/*
 * Forgets one service's saved password while keeping its other stored fields and drops it from the
 * connected set. When that service is the active one, it also clears the "generic_xtream" store
 * entry, resets setup and error state and tunes the player to nothing.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore

internal fun forgetServiceCredentials(
    residentSessions: ResidentLiveTvSessions,
    serviceId: String,
    credentialStore: SecureCredentialStore,
    onTunePlayer: (String?, Boolean) -> Unit,
    connectedTvServiceIds: MutableState<Set<String>>,
    credentialRevision: MutableIntState,
    activeTvService: MutableState<TvServiceRecord?>,
    savedCredentials: MutableState<ProviderCredentials?>,
    setupLoadState: MutableState<LiveTvServiceSession.LoadState?>,
    connectionError: MutableState<String?>
) {
    // Drop the resident session and blank the stored password for this service.
    residentSessions.remove(serviceId)
    val current = credentialStore.load(serviceId)
    // With no stored record nothing is saved, so no blank entry is created.
    if (current != null) credentialStore.save(serviceId, current.copy(password = ""))
    connectedTvServiceIds.value = connectedTvServiceIds.value - serviceId
    // The revision increments on every call, even when the id was not in the connected set.
    credentialRevision.intValue += 1
    if (activeTvService.value?.serviceId == serviceId) {
        credentialStore.clear("generic_xtream")
        savedCredentials.value = null
        setLoadState(residentSessions, activeTvService, setupLoadState, null)
        connectionError.value = null
        onTunePlayer(null, false)
    }
}

/*
 * Adds a new TV service only after its login and live channel list both check out, then records it
 * in the registry, the secure store and the shared Compose state. Each failed check reports a
 * message through onResult with a null record and returns, so later steps never run. The registry
 * entry and the credentials are written only after the provider checks pass, and a failed save
 * undoes both. On success the state is refreshed and onResult receives the new record.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

internal suspend fun authenticateNewTvService(
    newCredentials: ProviderCredentials,
    displayName: String,
    provider: XtreamLiveTvProvider,
    tvServiceRegistry: TvServiceRegistry,
    credentialStore: SecureCredentialStore,
    residentSessions: ResidentLiveTvSessions,
    tvServices: MutableState<List<TvServiceRecord>>,
    activeTvService: MutableState<TvServiceRecord?>,
    connectedTvServiceIds: MutableState<Set<String>>,
    credentialRevision: MutableIntState,
    onResult: (record: TvServiceRecord?, failureMessage: String?) -> Unit,
) {
    // Authentication comes first, so a rejected login writes nothing; its result is reused later
    // for the account metadata.
    val authenticationResult = provider.authenticate(newCredentials)
    if (!authenticationResult.success) {
        onResult(
            null,
            authenticationResult.message ?: "That TV service login didn't work.",
        )
        return
    }

    // Null when the channel list could not be fetched at all.
    val liveChannelCount = try {
        provider.getLiveChannels(newCredentials).size
    } catch (_: Throwable) {
        null
    }
    // A fetch that threw and a list of size zero get different messages; both stop before any
    // registry entry exists.
    if (liveChannelCount == null) {
        onResult(
            null,
            "Covia logged in, but couldn't verify the live channel list for this service.",
        )
        return
    }
    if (liveChannelCount <= 0) {
        onResult(
            null,
            "The TV service login worked, but it returned no live channels.",
        )
        return
    }

    // createService may throw, and its message, when present, becomes the failure reason.
    val newRecord = try {
        tvServiceRegistry.createService(
            displayName = displayName,
            connectionLimit = 1,
        )
    } catch (error: Throwable) {
        onResult(
            null,
            error.message ?: "Covia couldn't create another TV Service.",
        )
        return
    }

    val storageCommitted = try {
        credentialStore.save(newRecord.serviceId, newCredentials)
        // Reading the credentials back confirms the write landed; a null load counts as a failure,
        // just like a throw.
        credentialStore.load(newRecord.serviceId) != null
    } catch (_: Throwable) {
        false
    }

    if (!storageCommitted) {
        // Both the stored credentials and the just-created registry entry are removed, so a failed
        // save leaves no new service behind.
        credentialStore.clear(newRecord.serviceId)
        tvServiceRegistry.removeService(newRecord.serviceId)
        onResult(
            null,
            "Covia couldn't securely save this TV Service. Nothing was added.",
        )
        return
    }

    applyProviderAccountMetadata(
        registry = tvServiceRegistry,
        sessions = residentSessions,
        tvServices = tvServices,
        activeTvService = activeTvService,
        serviceId = newRecord.serviceId,
        result = authenticationResult,
    )
    // Reloaded after the metadata step so the list holds whatever that step wrote to the registry.
    tvServices.value = tvServiceRegistry.services()
    connectedTvServiceIds.value = connectedTvServiceIds.value + newRecord.serviceId
    // The counter only ever increases, for example from 3 to 4, which lets readers of
    // credentialRevision tell that credentials changed.
    credentialRevision.value += 1
    onResult(newRecord, null)
}

/*
 * Re-signs an existing service by trying its stored credentials with a new password, and keeps
 * that password only once the login and the live channel list both check out. A missing record,
 * username or server stops early with a failure message. Account metadata from the authentication
 * result is applied whether or not the login succeeds. The live service is invalidated before
 * saving. After a confirmed save, loading is allowed again and the shared state is updated;
 * otherwise the stored password is blanked.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

/**
 * Reconnects an existing service with a new password.
 *
 * The saved username and server are reused; only the password is replaced
 * in the credential store.
 */
internal suspend fun reauthenticateTvService(
    serviceId: String,
    password: String,
    provider: XtreamLiveTvProvider,
    tvServiceRegistry: TvServiceRegistry,
    credentialStore: SecureCredentialStore,
    residentSessions: ResidentLiveTvSessions,
    tvServices: MutableState<List<TvServiceRecord>>,
    activeTvService: MutableState<TvServiceRecord?>,
    connectedTvServiceIds: MutableState<Set<String>>,
    credentialRevision: MutableIntState,
    onResult: (succeeded: Boolean, failureMessage: String?) -> Unit,
) {
    val record = tvServiceRegistry.find(serviceId)
    val existingCredentials = credentialStore.load(serviceId)
    // The username and server override must both be present because the candidate reuses them
    // unchanged, so a service saved without a server override cannot be re-signed here.
    if (record == null || existingCredentials == null || existingCredentials.username.isBlank() ||
        existingCredentials.genericServerOverride.isNullOrBlank()
    ) {
        onResult(false, "Covia couldn't find the saved server and username for that TV Service.")
        return
    }

    // copy keeps every other saved field, so the candidate differs from the stored credentials
    // only in its password.
    val candidate = existingCredentials.copy(password = password)
    val result = provider.authenticate(candidate)
    // This runs before the success check, so metadata from a failed attempt is applied as well.
    applyProviderAccountMetadata(
        registry = tvServiceRegistry,
        sessions = residentSessions,
        tvServices = tvServices,
        activeTvService = activeTvService,
        serviceId = record.serviceId,
        result = result,
    )
    if (!result.success) {
        onResult(false, result.message ?: "That TV service password didn't work.")
        return
    }
    // Null when the channel list could not be fetched at all.
    val liveChannelCount = try {
        provider.getLiveChannels(candidate).size
    } catch (_: Throwable) {
        null
    }
    // A throw and an empty list get different messages; in both cases the stored credentials stay
    // untouched.
    if (liveChannelCount == null) {
        onResult(
            false,
            "Covia logged in, but couldn't verify the live channel list for ${record.displayName}.",
        )
        return
    }
    if (liveChannelCount <= 0) {
        onResult(false, "The TV service login worked, but it returned no live channels.")
        return
    }

    // Invalidation happens before the save, so the live session is dropped even when the save then
    // fails.
    invalidateLiveService(residentSessions, activeTvService, serviceId)
    val storageCommitted = try {
        credentialStore.save(record.serviceId, candidate)
        // Success requires reading back a non-blank password, not merely a save that didn't throw.
        credentialStore.load(record.serviceId)?.password?.isNotBlank() == true
    } catch (_: Throwable) {
        false
    }
    if (storageCommitted) {
        // Loading is allowed again only after the new password is confirmed in storage.
        residentSessions.allowLoading(serviceId)
        connectedTvServiceIds.value = connectedTvServiceIds.value + record.serviceId
        credentialRevision.value += 1
        onResult(true, null)
    } else {
        // Blank out the password so the service stays signed out.
        credentialStore.save(record.serviceId, existingCredentials.copy(password = ""))
        onResult(false, "Covia couldn't securely save this TV Service login. The service remains signed out.")
    }
}

/*
 * Restores provider logins from a setup payload in two steps. providerRestorePlan matches each
 * payload provider to saved services by login scope, queues unmatched ones as additions and maps
 * payload ids to local ids, failing with IllegalStateException on any conflict.
 * restoreVerifiedProviders authenticates every login, re-checking cancellation and authorization
 * between steps, before persisting.
 */
package net.zendalor.iptv.dev.transfer

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.provider.ProviderCredentials

fun providerRestorePlan(
    payload: ProviderSetupPayload,
    existing: List<DestinationService>,
    currentDefault: String?,
): ProviderRestorePlan {
    // A default must exist exactly when saved services exist, and must name one of them.
    check(existing.isEmpty() == (currentDefault == null))
    currentDefault?.let { id -> check(existing.any { it.id == id }) }
    val additions = mutableListOf<TransferProvider>()
    val localIds = mutableMapOf<String, String>()
    val scopes = mutableSetOf<String>()
    // Labels clash after trimming and lowercasing, so "News " collides with "news".
    val labels = existing.mapTo(mutableSetOf()) { it.label.trim().lowercase() }
    payload.services.forEach { provider ->
        val scope = buildEpgAccountScope(provider.credentials)
        check(scopes.add(scope)) { "Duplicate provider login in account setup." }
        val byId = existing.singleOrNull { it.id == provider.id }
        val byLogin = existing.filter { it.credentials?.let(::buildEpgAccountScope) == scope }
        // A login may match at most one saved service, and any id match must be that same service.
        check(byLogin.size <= 1 && (byId == null || byId == byLogin.singleOrNull())) {
            "A saved TV service conflicts."
        }
        byLogin.singleOrNull()?.let { saved ->
            check(saved.credentials == provider.credentials) { "A saved provider login differs." }
        } ?: run {
            check(labels.add(provider.label.trim().lowercase())) { "A saved TV service has the same name." }
            additions += provider
        }
        // A matched provider maps to the saved id; a new one keeps its payload id.
        localIds[provider.id] = byLogin.singleOrNull()?.id ?: provider.id
    }
    // The current default wins, then the payload default's local id, else the first mapped id; an
    // empty payload with no saved services makes first() throw.
    return ProviderRestorePlan(
        additions = additions,
        localIds = localIds,
        defaultId = currentDefault
            ?: payload.defaultServiceId?.let(localIds::get)
            ?: localIds.values.first(),
    )
}

suspend fun restoreVerifiedProviders(
    payload: ProviderSetupPayload,
    stillAuthorized: () -> Boolean,
    preflight: suspend () -> Unit,
    authenticate: suspend (ProviderCredentials) -> Boolean,
    persistAndVerify: suspend () -> Unit,
): Int {
    // Aborts when the coroutine was cancelled or the signed-in account changed meanwhile.
    suspend fun checkActive() {
        coroutineContext.ensureActive()
        check(stillAuthorized()) { "The signed-in account changed." }
    }
    checkActive()
    preflight()
    // The first login that fails authentication aborts the restore before anything is persisted.
    payload.services.forEach { provider ->
        checkActive()
        check(authenticate(provider.credentials)) { "A provider login could not be verified." }
    }
    checkActive()
    persistAndVerify()
    checkActive()
    // Counts every payload service, not only the additions.
    return payload.services.size
}

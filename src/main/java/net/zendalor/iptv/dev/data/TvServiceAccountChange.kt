/*
 * Maps provider credentials to account scopes and applies TV service account changes through the
 * settings repository. Callers collect the scopes of the other services first. Saving or removing
 * then checks cancellation once and runs the repository step and the persistence callback without
 * interruption. attemptTvServiceAccountChange wraps either change in a Result.
 */
package net.zendalor.iptv.dev.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.provider.ProviderCredentials

/**
 * Returns the account scope that a credential set maps to, or null when the
 * credentials are missing or have a blank username or server override.
 */
internal fun tvServiceAccountScope(credentials: ProviderCredentials?): String? =
    credentials?.takeIf {
        // Both fields must be non-blank. For example, a username with a null override yields null,
        // so those credentials add no scope.
        it.username.isNotBlank() && !it.genericServerOverride.isNullOrBlank()
    }?.let(::buildEpgAccountScope)

/**
 * Collects the account scopes of every service except the excluded one, so the
 * repository keeps them while the excluded service's favorites change.
 */
internal fun retainedTvServiceAccountScopes(
    serviceIds: List<String>,
    excludedServiceId: String?,
    readCredentials: (String) -> ProviderCredentials?,
): Set<String> = serviceIds
    .asSequence()
    .filterNot { it == excludedServiceId }
    .mapNotNull { tvServiceAccountScope(readCredentials(it)) }
    .toSet()

/**
 * Migrates favorites to the replacement account and persists the candidate
 * credentials through the repository callback. If anything fails after the
 * credential write started, the current credentials are written back and the
 * failure is surfaced to the caller. The work runs non-cancellable so the
 * recovery write cannot be interrupted.
 */
internal suspend fun saveTvServiceAccount(
    settingsRepository: SettingsRepository,
    current: ProviderCredentials?,
    candidate: ProviderCredentials?,
    retainedAccountScopes: Set<String>,
    persistCredentials: (ProviderCredentials?) -> Unit,
) {
    // A caller that is already cancelled performs no migration and no write.
    currentCoroutineContext().ensureActive()
    withContext(NonCancellable) {
        var persistenceStarted = false
        try {
            // If the candidate has no scope, requireNotNull throws before persistence starts, so
            // the error is rethrown without any write-back.
            settingsRepository.migrateFavoriteScope(
                oldScope = tvServiceAccountScope(current),
                newScope = requireNotNull(tvServiceAccountScope(candidate)),
                retainedScopes = retainedAccountScopes,
            ) {
                // Set before the write, so a failure inside persistCredentials itself still
                // restores the current credentials.
                persistenceStarted = true
                persistCredentials(candidate)
            }
        } catch (error: Exception) {
            if (persistenceStarted) {
                try {
                    persistCredentials(current)
                } catch (recoveryError: Exception) {
                    // This exception replaces both the original failure and recoveryError.
                    throw IllegalStateException("The TV Service change and credential recovery did not complete. Preserve this device's data for recovery.")
                }
            }
            throw error
        }
    }
}

/**
 * Clears personalization for the scope while keeping the retained scopes, then persists the
 * removal. Nothing is rolled back: if clearing throws, persistRemoval is skipped.
 */
internal suspend fun removeTvServiceAccount(
    settingsRepository: SettingsRepository,
    serviceId: String,
    accountScope: String?,
    retainedAccountScopes: Set<String>,
    persistRemoval: () -> Unit,
) {
    currentCoroutineContext().ensureActive()
    withContext(NonCancellable) {
        settingsRepository.clearTvServicePersonalization(
            serviceId = serviceId,
            accountScope = accountScope,
            retainedScopes = retainedAccountScopes,
        )
        persistRemoval()
    }
}

/**
 * Runs the action and reports its failure as a Result, while still
 * propagating cancellation.
 */
internal suspend fun attemptTvServiceAccountChange(
    action: suspend () -> Unit,
): Result<Unit> = try {
    action()
    Result.success(Unit)
} catch (throwable: CancellationException) {
    // CancellationException is an Exception, so this clause must come first, or cancellation would
    // become a failure Result.
    throw throwable
} catch (error: Exception) {
    Result.failure(error)
}

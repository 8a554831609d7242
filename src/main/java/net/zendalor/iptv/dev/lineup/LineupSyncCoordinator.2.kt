/*
 * Serves remote lineup profile and service listings for the current account, running every request
 * under one mutex so only one proceeds at a time. Each call captures an account context, queries
 * the API with it, then passes that same context to requireAccount before returning. linkedNames
 * chains both listings to turn a stored key into a profile name and service label.
 */
package net.zendalor.iptv.dev.lineup

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LineupSyncCoordinator(
    private val api: LineupSyncApi,
    private val store: LineupSyncStore,
    private val resolveService: (account: String) -> LocalLineupService?,
    private val catalogue: suspend (service: LocalLineupService, excluded: Set<String>) -> LineupCatalogue,
    private val accountRevision: () -> Long = { defaultAccountRevision() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val accountChanges: Flow<Long>? = null,
) {
    // Not reentrant, so a method holding it calls the API directly and never another public
    // method, which would suspend forever.
    private val operation = Mutex()
    private val verifiedAccount = MutableStateFlow<RequestAccount?>(null)
    private val errors = MutableStateFlow<Map<Pair<String, String>, LineupSyncKind>>(emptyMap())

    suspend fun profiles(): List<LineupProfile> = operation.withLock {
        val context = account()
        val result = api.listProfiles(context.account)
        // Run after the request so the context captured before it is checked once the result
        // exists.
        requireAccount(context)
        result
    }

    suspend fun services(profileId: String): List<SharedLineupService> = operation.withLock {
        val context = account()
        val result = api.listServices(context.account, profileId)
        requireAccount(context)
        result
    }

    // Null when the key belongs to another account or no single profile or service matches it.
    suspend fun linkedNames(key: LineupServiceKey): Pair<String, String>? = operation.withLock {
        val context = account()
        if (context.account != key.account) return@withLock null
        // singleOrNull also yields null when two profiles share the id.
        val profile = api.listProfiles(context.account).also { requireAccount(context) }.singleOrNull {
            it.id == key.profileId
        } ?: return@withLock null
        val service = api.listServices(context.account, profile.id).also { requireAccount(context) }.singleOrNull {
            it.id == key.sharedServiceId
        } ?: return@withLock null
        profile.name to service.label
    }

    companion object {
        private fun defaultAccountRevision() = LocalServerConfigStore.changes.value
    }
}

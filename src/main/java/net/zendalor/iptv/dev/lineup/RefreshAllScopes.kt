/*
 * Watches each scope's store snapshot concurrently and refreshes the scope when either generation
 * changes; returns only once every watcher has finished.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

// Refreshes each scope whenever its local edit or untracked generation changes.
private suspend fun LineupSyncCoordinator.refreshAllScopes(scopeIds: Set<String>) {
    coroutineScope {
        scopeIds.forEach { scopeId ->
            launch {
                // Storage errors that retryStorage accepts resubscribe; repeated pairs such as
                // (3,5) then (3,5) trigger only one refreshScope.
                store
                    .snapshot(scopeId)
                    .retryWhen { cause, _ -> retryStorage(cause) }
                    .map { snapshot ->
                        snapshot.localEditGeneration to snapshot.untrackedGeneration
                    }
                    .distinctUntilChanged()
                    .collect { refreshScope(scopeId) }
            }
        }
    }
}

// Follows the stored scopes and restarts the per-scope watchers whenever the set changes.
internal suspend fun syncInForegroundRefresh(coordinator: LineupSyncCoordinator) {
    coordinator.store.scopes()
        .retryWhen { cause, attempt -> coordinator.retryOnSetFailure(this, cause, attempt) }
        .collectLatest { coordinator.refreshAllScopes(it) }
}

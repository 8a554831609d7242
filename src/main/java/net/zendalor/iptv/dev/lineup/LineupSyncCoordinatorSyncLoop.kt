/*
 * Follows the store's scope stream and publishes a sync state for each scope: a non-null scope
 * runs keepSynced until a different scope replaces it, and a null scope publishes SignedOut.
 * After the stream fails, the first scope it gives again is published again, even when unchanged.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.retryWhen

internal suspend fun LineupSyncCoordinator.syncLoop() {
    store.scopes()
        .distinctUntilChanged()
        // Keep the scope stream alive after failures instead of ending the sync loop.
        .retryWhen { _, _ ->
            publish(service = null, state = LineupSyncState.Reconnecting)
            delay(4_000L)
            true
        }
        .collectLatest { scope ->
            if (scope == null) {
                publish(service = null, state = LineupSyncState.SignedOut)
                return@collectLatest
            }
            publish(service = scope.binding.service, state = LineupSyncState.Loading)
            // collectLatest cancels this block when a new distinct scope arrives, which also
            // cancels the child coroutines keepSynced started.
            coroutineScope { keepSynced(scope) }
        }
}

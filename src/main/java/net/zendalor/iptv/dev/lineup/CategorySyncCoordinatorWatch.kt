/*
 * Suspends while refreshing the service each time its edit generation or lineup state changes,
 * with I/O failures restarting the snapshot after a pause.
 */
package net.zendalor.iptv.dev.lineup

import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen

internal suspend fun CategorySyncCoordinator.watch(service: LocalLineupService) {
    store.snapshot(service)
        .map { snapshot -> snapshot.localEditGeneration to snapshot.lineupState }
        .distinctUntilChanged()
        // Only I/O failures are retried, after a one-minute pause.
        .retryWhen { error, _ ->
            if (error !is IOException) return@retryWhen false
            delay(60_000L)
            // Resubscribing resets distinctUntilChanged, so the first snapshot after a retry
            // always triggers a refresh.
            true
        }
        .collect { refresh(service) }
}

/*
 * Computes and drives category sync for a lineup service. status combines the per-service map of
 * stored observations, the store's snapshot for the target and optional account-change ticks into
 * one CategorySyncStatus, falling back to PENDING when anything is stale or fails. watch, refresh
 * and resolve all start sync runs through the same run call.
 *
 * Holds a coroutine scope and a state-change callback for category sync, and defines a private
 * record type for one observed sync.
 */
package net.zendalor.iptv.dev.lineup

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySyncSnapshot
import kotlinx.coroutines.CoroutineScope

class CategorySyncCoordinator(
    private val api: CategorySyncApi,
    private val store: CategorySyncStore,
    private val resolveService: (String) -> LocalLineupService?,
    private val accountRevision: () -> Long,
    private val labelsAllowed: (LocalLineupService, CategoryPersonalization) -> Boolean,
    private val accountChanges: Flow<Long>? = null,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val mutex = Mutex()
    // Holds the latest observation per serviceId. status reads only its own target's entry, and
    // distinctUntilChanged stops changes to other services from re-running its combine.
    private val observations = MutableStateFlow<Map<String, Observation>>(emptyMap())

    // A stored observation is only reported while it still matches the target,
    // the current account revision and the current snapshot.
    fun status(target: LocalLineupService): Flow<CategorySyncStatus> =
        combine(
            observations.map { it[target.serviceId] }.distinctUntilChanged(),
            store.snapshot(target),
            accountChanges ?: flowOf(null),
        ) { observed, snapshot, _ ->
            if (snapshot.lineupState == null) {
                CategorySyncStatus(LineupSyncKind.UNBOUND)
            } else {
                // If resolveService returns null, current?.accountScope is null, so this counts as
                // SERVICE_CHANGED unless target.accountScope is null too.
                val current = resolveService(target.serviceId)
                if (current?.accountScope != target.accountScope) {
                    CategorySyncStatus(LineupSyncKind.SERVICE_CHANGED)
                } else if (
                    observed == null ||
                    observed.target != target ||
                    observed.epoch != accountRevision() ||
                    observed.snapshot != snapshot
                ) {
                    // accountRevision is read on every emission. The accountChanges value is
                    // ignored and only forces a re-check; without it, flowOf(null) emits once so
                    // combine can still start.
                    CategorySyncStatus(LineupSyncKind.PENDING)
                } else {
                    observed.status
                }
            }
        }.catch {
            // Any upstream exception emits PENDING once, and the flow then completes.
            emit(CategorySyncStatus(LineupSyncKind.PENDING))
        }.distinctUntilChanged().flowOn(Dispatchers.Default)

    // Refreshes on account changes and once a minute.
    suspend fun watch(target: LocalLineupService) = coroutineScope {
        launch { accountChanges?.collect { refresh(target) } }
        // The first timed refresh waits a full minute. coroutineScope only ends when cancelled,
        // which also stops the account collector.
        delay(60_000L)
        while (true) {
            refresh(target)
            delay(60_000L)
        }
    }

    // A plain refresh passes no review and does not use the account.
    suspend fun refresh(target: LocalLineupService) = run(target, null, false)

    suspend fun resolve(target: LocalLineupService, review: CategoryReview, useAccount: Boolean) =
        run(target, review, useAccount)

    // Observation pairs a lineup service target, a sync snapshot, an epoch and the current sync status.
    /**
     * As a data class, two observations are equal only when their target, snapshot, epoch and
     * status are all equal.
     */
    private data class Observation(
        val target: LocalLineupService,
        val snapshot: CategorySyncSnapshot,
        val epoch: Long,
        val status: CategorySyncStatus,
    )
}

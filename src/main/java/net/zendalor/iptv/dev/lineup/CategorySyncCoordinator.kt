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
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import java.io.IOException
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySyncSnapshot

class CategorySyncCoordinator(
    private val api: CategorySyncApi,
    internal val store: CategorySyncStore,
    internal val resolveService: (String) -> LocalLineupService?,
    internal val accountRevision: () -> Long,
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

    // One run under the mutex: settles the target against the account's settings and records what
    // it saw, so status reports it while the snapshot and account revision stay the same.
    private suspend fun run(target: LocalLineupService, review: CategoryReview?, useAccount: Boolean): CategorySyncStatus =
        mutex.withLock {
            val epoch = accountRevision()
            val status = try {
                sync(target, store.snapshot(target).first(), epoch, review, useAccount)
            } catch (e: LineupSyncException) {
                CategorySyncStatus(
                    when (e.reason) {
                        LineupFailure.AUTH -> LineupSyncKind.AUTH_REQUIRED
                        LineupFailure.UNAVAILABLE -> LineupSyncKind.UNAVAILABLE
                        LineupFailure.INVALID -> LineupSyncKind.INVALID
                    },
                )
            } catch (e: IOException) {
                CategorySyncStatus(LineupSyncKind.UNAVAILABLE)
            } catch (e: IllegalArgumentException) {
                CategorySyncStatus(LineupSyncKind.INVALID)
            }
            val seen = store.snapshot(target).first()
            observations.update { it + (target.serviceId to Observation(target, seen, epoch, status)) }
            status
        }

    private suspend fun sync(
        target: LocalLineupService,
        snapshot: CategorySyncSnapshot,
        epoch: Long,
        review: CategoryReview?,
        useAccount: Boolean,
    ): CategorySyncStatus {
        val lineupState = snapshot.lineupState ?: return CategorySyncStatus(LineupSyncKind.UNBOUND)
        if (resolveService(target.serviceId)?.accountScope != target.accountScope) {
            return CategorySyncStatus(LineupSyncKind.SERVICE_CHANGED)
        }
        val key = decodeLedger(lineupState).key
        // A ledger kept for another shared service starts over on the current binding.
        val stored = snapshot.state?.let { CategoryLedger.decode(it) }?.takeIf { it.key == key }
        if (stored != null && stored.serviceId != target.serviceId) return CategorySyncStatus(LineupSyncKind.SERVICE_CHANGED)
        val ledger = stored ?: CategoryLedger(target.serviceId, key, adoptionRequired = snapshot.requiresAdoption)
        val remote = api.readCategories(key)
        val outgoing = ledger.outgoing
        if (outgoing != null) {
            // The account already applied the outgoing change: acknowledge it.
            if (remote?.lastMutationId == outgoing.mutationId) {
                return persist(target, snapshot, epoch, ledger.copy(accepted = remote, outgoing = null), snapshot.saved, remote.revision)
            }
            if ((remote?.revision ?: 0L) == outgoing.expectedRevision) return save(target, snapshot, epoch, ledger, outgoing)
        }
        val local = snapshot.saved
        val account = remote?.settings ?: CategoryPersonalization()
        val current = CategoryReview(
            target, key, epoch, remote?.revision ?: 0L, newId(), snapshot.localEditGeneration, local, account,
        )
        if (local == account && !ledger.adoptionRequired) {
            val settled = ledger.copy(accepted = remote, outgoing = null)
            if (settled == stored) return CategorySyncStatus(LineupSyncKind.SYNCED, remote?.revision)
            return persist(target, snapshot, epoch, settled, local, remote?.revision)
        }
        val localChanged = local != (ledger.accepted?.settings ?: CategoryPersonalization())
        val remoteChanged = remote?.revision != ledger.accepted?.revision
        val choice = when {
            // A review counts only while everything it showed is still current.
            review != null -> if (review.copy(mutationId = current.mutationId) != current) null else useAccount
            ledger.adoptionRequired || stored == null -> null
            localChanged && !remoteChanged -> false
            remoteChanged && !localChanged -> true
            else -> null
        } ?: return CategorySyncStatus(LineupSyncKind.CONFLICT, remote?.revision, current)
        if (choice) {
            val adopted = ledger.copy(accepted = remote, outgoing = null, adoptionRequired = false)
            return persist(target, snapshot, epoch, adopted, account, remote?.revision)
        }
        val mutation = CategoryMutation(current.revision, review?.mutationId ?: current.mutationId, local)
        return save(target, snapshot, epoch, ledger.copy(adoptionRequired = false), mutation)
    }

    // Stores the outgoing change first, so a save whose answer is lost is acknowledged later.
    private suspend fun save(
        target: LocalLineupService,
        snapshot: CategorySyncSnapshot,
        epoch: Long,
        ledger: CategoryLedger,
        mutation: CategoryMutation,
    ): CategorySyncStatus {
        if (!labelsAllowed(target, mutation.settings)) return CategorySyncStatus(LineupSyncKind.INVALID)
        val queued = ledger.copy(outgoing = mutation)
        if (queued != ledger && !store.update(target, snapshot, queued.encode(), snapshot.saved, CommitAllowedCheck(epoch, this, target))) {
            return CategorySyncStatus(LineupSyncKind.PENDING)
        }
        val written = store.snapshot(target).first()
        return when (val result = api.saveCategories(ledger.key, mutation)) {
            is LineupSaveResult.Saved -> {
                val accepted = RemoteCategorySettings(result.revision, mutation.mutationId, mutation.settings)
                persist(target, written, epoch, queued.copy(accepted = accepted, outgoing = null), written.saved, result.revision)
            }
            is LineupSaveResult.Conflict -> CategorySyncStatus(LineupSyncKind.PENDING, result.revision)
            LineupSaveResult.NotFound -> CategorySyncStatus(LineupSyncKind.UNAVAILABLE)
        }
    }

    private suspend fun persist(
        target: LocalLineupService,
        snapshot: CategorySyncSnapshot,
        epoch: Long,
        ledger: CategoryLedger,
        apply: CategoryPersonalization,
        revision: Long?,
    ): CategorySyncStatus {
        if (!labelsAllowed(target, apply)) return CategorySyncStatus(LineupSyncKind.INVALID)
        val written = store.update(target, snapshot, ledger.encode(), apply, CommitAllowedCheck(epoch, this, target))
        return CategorySyncStatus(if (written) LineupSyncKind.SYNCED else LineupSyncKind.PENDING, revision)
    }

    // Observation pairs a lineup service target, a sync snapshot, an epoch and the current sync status.
    /**
     * As a data class, two observations are equal only when their target, snapshot, epoch and
     * status are all equal.
     */
    internal data class Observation(
        val target: LocalLineupService,
        val snapshot: CategorySyncSnapshot,
        val epoch: Long,
        val status: CategorySyncStatus,
    )
}

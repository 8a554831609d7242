/*
 * Serves remote lineup profile and service listings for the current account, running every request
 * under one mutex so only one proceeds at a time. Each call captures an account context, queries
 * the API with it, then passes that same context to requireAccount before returning. linkedNames
 * chains both listings to turn a stored key into a profile name and service label.
 */
/*
 * Coordinates channel-lineup sync for a server-side and a client-side local service. It turns
 * account snapshots and review decisions into ledger writes and per-service status values. Entry
 * points check the account with accepted, read the target ledger in the caller's coroutine, and
 * then queue a job on a single unbounded channel. One coroutine drains that channel in order, so
 * ledger writes and status changes never interleave. An epoch counter lets later work make the
 * results of older queued jobs stale, so those results are dropped.
 */
package net.zendalor.iptv.dev.lineup

import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.LineupSwitchCategories
import net.zendalor.iptv.dev.data.LineupSyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup

/** One lane keeps every write ordered. */
class LineupSyncCoordinator(
    internal val api: LineupSyncApi,
    internal val store: LineupSyncStore,
    internal val resolveService: (account: String) -> LocalLineupService?,
    internal val catalogue: suspend (service: LocalLineupService, excluded: Set<String>) -> LineupCatalogue,
    internal val accountRevision: () -> Long = { defaultAccountRevision() },
    internal val newId: () -> String = { UUID.randomUUID().toString() },
    private val accountChanges: Flow<Long>? = null,
) {
    // Not reentrant, so a method holding it calls the API directly and never another public
    // method, which would suspend forever.
    private val operation = Mutex()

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

    /*
     * Works out the sync status of a local lineup service as a live stream, and checks and runs the
     * preview and bind steps that link it to a shared service. status combines the stored snapshot,
     * the per-service error map, the verified account and optional account-change revisions, and
     * renders them through state and render. preview and bind both run inside execute, which passes
     * categories and the ledger to the selection step. blockedSelection and switchCategories work as a
     * pair: switchCategories captures the category proof that blockedSelection later checks against
     * the current snapshot.
     */
    /**
     * Each input is de-duplicated before combining, so render runs again only when the snapshot,
     * this service's error, the verified account or the account revision actually changes.
     */
    fun status(target: LocalLineupService): Flow<LineupSyncStatus> = combine(
        store.snapshot(target.accountScope).distinctUntilChanged(),
        errors.map { it[target.serviceId to target.accountScope] }.distinctUntilChanged(),
        verifiedAccount,
        accountChanges ?: flowOf(null)
    ) { current, error, trustedAccount, changedAccount ->
        try {
            val ledger = state(current)
            // A ledger that belongs to another local service id wins over every other state,
            // including a stored error.
            if (ledger != null && ledger.localServiceId != target.serviceId) {
                LineupSyncStatus(
                    kind = LineupSyncKind.SERVICE_CHANGED,
                    localCount = current.saved.ids.size
                )
            } else {
                // The verified account counts only if it matches the latest account-change
                // revision. For example, trusted revision 4 with a change of 5 passes null to
                // render. Without a change stream, flowOf(null) means the account is always kept.
                val account = trustedAccount?.takeIf { changedAccount == null || it.revision == changedAccount }
                render(target, current, ledger, error, account)
            }
        } catch (e: Exception) {
            // Only argument and sync errors become INVALID. Other exceptions, including
            // cancellation, are rethrown; failures that reach the catch operator below end the
            // stream with IDLE_STATUS.
            if (e !is IllegalArgumentException && e !is LineupSyncException) throw e
            LineupSyncStatus(
                kind = LineupSyncKind.INVALID,
                localCount = current.saved.ids.size
            )
        }
    }.catch { emit(IDLE_STATUS) }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)

    suspend fun preview(
        target: LocalLineupService,
        profileId: String,
        sharedServiceId: String,
        expectedBinding: LineupServiceKey? = null
    ): LineupSyncStatus {
        // Diverged transitions are allowed here, so a lineup whose categories diverged can still
        // be previewed.
        return execute(target, selecting = true) { categories, local, ledger ->
            buildLineupPreview(categories, local, ledger, profileId, sharedServiceId, target, expectedBinding)
        }
    }

    suspend fun bind(
        target: LocalLineupService,
        profileId: String,
        sharedServiceId: String,
        expectedRevision: Long,
        expectedBinding: LineupServiceKey? = null,
        expectedPreview: LineupReviewToken? = null
    ): LineupSyncStatus {
        // The expected revision, binding and preview token travel to activateSelection, which
        // checks them against the ledger execute supplies.
        return execute(target, selecting = true) { categories, local, ledger ->
            LineupSyncBindLambda(
                coordinator = this,
                target = target,
                profileId = profileId,
                sharedServiceId = sharedServiceId,
                expectedRevision = expectedRevision,
                expectedBinding = expectedBinding,
                expectedPreview = expectedPreview
            )(categories, local, ledger)
        }
    }

    /**
     * Returns the status that stops the selection, or null when it may go ahead.
     */
    internal suspend fun blockedSelection(
        target: LocalLineupService,
        current: LineupSyncSnapshot,
        ledger: LineupLedger?,
        expectedFromKey: LineupServiceKey?,
        toKey: LineupServiceKey?,
        switchCategories: LineupSwitchCategories?
    ): LineupSyncStatus? {
        if (ledger != null || expectedFromKey != null) {
            val privateStatus = render(target, current, ledger)
            // This returns when the caller's expected key no longer matches the ledger, when the
            // target is the key already held, or when the status forbids a link change. If the
            // ledger is null and an expected key is given, null != key, so this returns.
            if (ledger?.key != expectedFromKey || ledger?.key == toKey || !privateStatus.canChangeLink) {
                return privateStatus
            }

            // Past the check above the ledger is non-null and its key equals expectedFromKey,
            // which is the same case where switchCategories returns a proof. Without a proof,
            // checkNotNull throws IllegalStateException.
            val proof = checkNotNull(switchCategories)
            val expected = proof.expected
            // The category proof belongs to another lineup state; read the current status again.
            if (expected.lineupState != current.state) return reread(target)
            val proofLedger = expected.state?.let { CategoryLedger.decode(it) }
            if (proofLedger != null && proofLedger.serviceId != target.serviceId) {
                return render(target, current, ledger, LineupSyncKind.SERVICE_CHANGED)
            }

            val categoryLedger = proofLedger?.takeIf { it.key == expectedFromKey }
            // Accepted settings from the proof ledger are compared with the saved ones. With no
            // such ledger, any local edit (generation above 0) that left non-default saved
            // settings counts as unconfirmed and sends the caller to categoryChanges.
            val unconfirmed = categoryLedger?.accepted?.settings?.let { expected.saved != it }
                ?: (expected.localEditGeneration > 0L && expected.saved != CategoryPersonalization())
            if (categoryLedger?.outgoing != null || unconfirmed) {
                return categoryChanges(target, current, ledger)
            }
        }

        // This check also runs without a ledger, so a destination already bound elsewhere is
        // always reported as DESTINATION_IN_USE.
        if (alreadyBound(toKey)) {
            return render(target, current, null, LineupSyncKind.SERVICE_CHANGED)
                .copy(selectionIssue = LineupSelectionIssue.DESTINATION_IN_USE)
        }
        return null
    }

    internal suspend fun switchCategories(
        target: LocalLineupService,
        ledger: LineupLedger?,
        expectedFromKey: LineupServiceKey?
    ): LineupSwitchCategories? {
        // Returns null in exactly the cases where blockedSelection returns early, so it never
        // reaches checkNotNull with a missing proof.
        if (ledger == null || ledger.key != expectedFromKey) return null
        return LineupSwitchCategories(
            serviceId = target.serviceId,
            expected = store.categories(target)
        )
    }

    /*
     * Keeps local lineup services in sync with stored ledgers. seed binds a profile's selection,
     * refresh re-syncs an existing binding, and useLocal and useShared settle a conflict, all through
     * execute. syncInForeground runs a background refresh and, every minute, refreshes each stored
     * scope.
     */
    // Renders the pending status and flags it as waiting on a category review.
    internal suspend fun categoryChanges(
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        current: LineupLedger?,
    ): LineupSyncStatus = render(target, local, current, LineupSyncKind.PENDING)
        .copy(selectionIssue = LineupSelectionIssue.CATEGORY_CHANGES)

    /**
     * A selection that needs a category review returns a pending status and skips refreshBound. A
     * failed selection is rethrown as IllegalStateException carrying the SELECTION issue text.
     */
    suspend fun seed(target: LocalLineupService, profileId: String): LineupSyncStatus = execute(target) { account, local, ledger ->
        SeedLambda(profileId, this, target)(account, local, ledger)
    }

    /**
     * checkNotNull throws IllegalStateException when execute supplies no stored ledger.
     */
    suspend fun refresh(target: LocalLineupService): LineupSyncStatus = execute(target, true) { account, local, stored ->
        refreshBound(account, target, local, checkNotNull(stored))
    }

    suspend fun useLocal(
        target: LocalLineupService,
        expectedRevision: Long,
        expectedReview: LineupReviewToken? = null,
    ): LineupSyncStatus = resolve(target, expectedRevision, expectedReview, useShared = false)

    /**
     * Identical to useLocal apart from the useShared flag passed to resolve.
     */
    suspend fun useShared(
        target: LocalLineupService,
        expectedRevision: Long,
        expectedReview: LineupReviewToken? = null,
    ): LineupSyncStatus = resolve(target, expectedRevision, expectedReview, useShared = true)

    /**
     * coroutineScope waits for the launched child, so this returns only by cancellation or a
     * thrown exception. Exceptions from refresh are not caught and end both loops.
     */
    suspend fun syncInForeground() = coroutineScope {
        launch { syncInForegroundRefresh(this@LineupSyncCoordinator) }
        while (true) {
            delay(60_000)
            // A storage failure while reading the scopes skips this round.
            val scopes = try {
                store.scopes().first()
            } catch (e: IOException) {
                continue
            }
            for (scope in scopes) refreshScope(scope)
        }
    }

    internal suspend fun retryStorage(error: Throwable): Boolean {
        // Only IOException is retried, after a one-minute wait; other errors return false at once.
        if (error !is IOException) return false
        delay(60_000)
        return true
    }

    internal suspend fun refreshScope(scope: String) {
        val ledger = try {
            state(store.snapshot(scope).first())
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return
        } catch (e: IllegalArgumentException) {
            return
        } catch (e: LineupSyncException) {
            return
        }
        if (ledger == null) return
        val target = resolveService(ledger.localServiceId) ?: return
        // A ledger naming a service from another account scope is skipped.
        if (target.accountScope == scope) refresh(target)
    }

    /*
     * Keeps a locally saved lineup in step with its remote copy by sending each refresh down one
     * decision path that ends in a single outcome. refreshBound checks the remote record from api
     * against the stored ledger and the local snapshot. It then renders, acknowledges, adopts a newer
     * revision, commits a ledger, or writes and sends a pending change. The store's snapshot flow
     * gates sending, so a local edit made during the refresh leads to a reread.
     */
    // Refreshes a bound lineup: reads the remote lineup, then decides whether to re-render, acknowledge,
    // take a newer revision, commit, or write and send the pending change.
    private suspend fun refreshBound(
        context: RequestAccount,
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        stored: LineupLedger,
    ): LineupSyncStatus {
        val loadedRemote = api.read(stored.key)
        checkService(context, target)
        val outgoing = stored.outgoing
        // A remote that staleOrChanged flags against the ledger wins over every later check and
        // renders as INVALID.
        loadedRemote?.takeIf { staleOrChanged(it, stored) }?.let { remote ->
            return render(target, local, stored, LineupSyncKind.INVALID)
        }
        // A matching mutation id means the remote already applied the outgoing change, so it is
        // acknowledged and never resent.
        if (outgoing != null && loadedRemote?.lastMutationId == outgoing.change.mutationId) {
            checkAccepted(outgoing, loadedRemote)
            return acknowledge(context, target, stored, loadedRemote)
        }
        // A missing remote only counts as UNAVAILABLE when one is expected; a first change with
        // expectedRevision 0 passes through.
        if (loadedRemote == null && (stored.accepted != null || stored.review != null || (outgoing?.change?.expectedRevision ?: 0L) != 0L)) {
            return render(target, local, stored, LineupSyncKind.UNAVAILABLE)
        }
        val acceptedSnapshot = stored.accepted
        // For example, with accepted revision 4 and remote revision 5 for a tracked lineup, the
        // newer revision is taken and the local change is queued on it.
        if (
            acceptedSnapshot != null &&
            loadedRemote != null &&
            loadedRemote.revision > acceptedSnapshot.revision &&
            !untracked(local, stored)
        ) return newerRevision(context, target, local, stored, loadedRemote, sendNow = true)
        // The remote, or the previous review when there is no remote, becomes the review; an
        // unchanged ledger only renders.
        val normalized = if (untracked(local, stored) || stored.review != null) {
            val withBasis = stored.copy(review = loadedRemote ?: stored.review)
            if (withBasis == stored) return render(target, local, stored)
            return commit(context, target, local, withBasis)
        } else stored
        val pendingLedger = if (outgoing == null) {
            if (loadedRemote == null) return render(target, local, stored, LineupSyncKind.UNAVAILABLE)
            val known = normalized.accepted ?: return render(target, local, stored, LineupSyncKind.UNAVAILABLE)
            if (local.localEditGeneration == normalized.basisGeneration) return render(target, local, stored)
            val tracks = catalogue(target, local.saved.ids).channels
            // Local matching the accepted snapshot only moves the basis forward and queues
            // nothing.
            if (samePersonalization(local.saved, known.snapshot, tracks)) {
                val basis = normalized.withBasis(local, local.saved)
                return commit(context, target, local, basis)
            }
            val queued = pending(normalized.key, local, known.revision, known.snapshot, tracks)
            normalized.copy(
                outgoing = queued,
            )
        } else {
            // A missing remote counts as revision 0; if the change expected 3 but the remote is at
            // 5, the remote is recorded for review.
            val remoteRevision = loadedRemote?.revision ?: 0L
            if (remoteRevision != outgoing.change.expectedRevision) {
                val withRemote = normalized.copy(
                    review = loadedRemote,
                )
                return commit(
                    context,
                    target,
                    local,
                    withRemote,
                )
            }
            val gate = store.snapshot(target.accountScope).first()
            // The snapshot is re-read just before sending so that a stale local state is never
            // sent.
            if (gate != local) return reread(target)
            return send(context, target, normalized)
        }
        // If the write fails, nothing is sent and the state is re-read.
        if (!write(context, target, local, pendingLedger)) return reread(target)
        return send(context, target, pendingLedger)
    }

    /*
     * Reconciles a newly seen remote lineup revision with the local saved lineup and the stored
     * ledger. newerRevision compares the accepted base, any pending local edits and the remote
     * snapshot, then adopts the remote, keeps the local data, holds the remote as a conflict, or
     * writes a pending upload. resolve settles a held conflict later. Each path ends in commit,
     * render, write, send or reread on the target service.
     */
    suspend fun newerRevision(
        context: RequestAccount,
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        stored: LineupLedger,
        remote: RemoteLineup,
        sendNow: Boolean,
    ): LineupSyncStatus {
        // checkNotNull throws IllegalStateException when the ledger has no accepted revision, so
        // callers must only reach this after a first acceptance.
        val base = checkNotNull(stored.accepted).snapshot
        // Local edits are outstanding when the basis is stale or an upload is still queued.
        val pending =
            local.localEditGeneration != stored.basisGeneration ||
                stored.outgoing != null
        val prior = stored.copy(accepted = remote, review = null, outgoing = null)
        val tv =
            if (pending) {
                // The ordering is computed only when edits are pending, and it runs off the
                // caller's dispatcher.
                withContext(Dispatchers.Default) { TvOrderLambda(local, base, this@LineupSyncCoordinator, target)() }
            } else {
                null
            }
        // Either no pending edits or edits that match the base: the remote snapshot becomes the
        // new saved basis.
        if (tv == null || base.matches(tv, local.saved.snaps)) {
            val saved = remote.snapshot.toSaved()
            return commit(context, target, local, prior.withBasis(local, saved), saved)
        }
        // The local ordering already equals the remote, so the remote is accepted while the local
        // saved data is kept.
        if (remote.snapshot.matches(tv, local.saved.snaps)) {
            return commit(context, target, local, prior.withBasis(local, local.saved))
        }
        if (!base.samePersonalization(remote.snapshot)) {
            val held = stored.copy(review = remote)
            // A held proposal is committed only when it changes the ledger, so seeing the same
            // remote again just re-renders.
            return if (held != stored) {
                commit(context, target, local, held)
            } else {
                render(target, local, stored)
            }
        }
        // Otherwise the edits are merged into a pending upload built from the catalogue of the
        // saved ids.
        val channels = catalogue(target, local.saved.ids).channels
        val saved = this.pending(stored.key, local, remote.revision, remote.snapshot, channels)
        val next = prior.copy(outgoing = saved)
        // A failed write always falls back to reread, and sendNow only applies after a successful
        // write.
        return if (write(context, target, local, next)) {
            if (sendNow) send(context, target, next) else reread(target)
        } else {
            reread(target)
        }
    }

    private suspend fun resolve(
        target: LocalLineupService,
        expectedRevision: Long,
        expectedReview: LineupReviewToken?,
        useShared: Boolean,
    ): LineupSyncStatus =
        execute(target, true) { context, local, ledger ->
            val stored = checkNotNull(ledger)
            val proposed = stored.review
            // A missing proposal, or a revision or token other than the caller saw, means the
            // request is stale, so the current state is rendered unchanged.
            if (proposed == null ||
                proposed.revision != expectedRevision ||
                render(target, local, stored).review?.token != expectedReview
            ) {
                render(target, local, stored)
            } else if (useShared) {
                // Adopts the proposed snapshot as the saved data; the else branch accepts the
                // proposal but keeps the local saved data.
                val saved = proposed.snapshot.toSaved()
                commit(
                    context,
                    target,
                    local,
                    stored.copy(accepted = proposed, review = null).withBasis(local, saved),
                    saved,
                )
            } else {
                // The kept local lineup goes to the account as a change on top of the proposal.
                val tracks = catalogue(target, local.saved.ids).channels
                val next = stored.copy(accepted = proposed, review = null).withBasis(local, local.saved)
                    .copy(outgoing = pending(stored.key, local, proposed.revision, proposed.snapshot, tracks))
                if (write(context, target, local, next)) send(context, target, next) else reread(target)
            }
        }

    /*
     * Sends a pending lineup change through LineupSyncApi and reconciles the ledger in LineupSyncStore
     * with the server's answer. A saved result is checked and acknowledged. A conflict triggers a
     * remote read that is compared against the local ledger. A missing remote lineup is accepted only
     * for a first-ever create. staleOrChanged and checkAccepted reject remote answers that are older
     * than, or inconsistent with, what the ledger already knows.
     */
    // Pushes the pending outgoing change to the server and reconciles the ledger with the answer.
    internal suspend fun send(
        context: RequestAccount,
        target: LocalLineupService,
        stored: LineupLedger
    ): LineupSyncStatus {
        // checkNotNull throws IllegalStateException if there is no outgoing change.
        val outgoing = checkNotNull(stored.outgoing)
        checkService(context, target)
        val change = outgoing.change
        return when (val result = api.save(stored.key, change)) {
            is LineupSaveResult.Saved -> {
                // A save must advance exactly one revision, so with expectedRevision 4 the server
                // must answer 5. Any other answer is INVALID.
                if (result.revision != change.expectedRevision + 1) {
                    throw LineupSyncException(LineupFailure.INVALID)
                }
                acknowledge(
                    context = context,
                    target = target,
                    stored = stored,
                    remote = RemoteLineup(result.revision, change.mutationId, change.snapshot)
                )
            }

            is LineupSaveResult.Conflict -> {
                val remote = api.read(stored.key)
                    ?: throw LineupSyncException(LineupFailure.UNAVAILABLE)
                val local = store.snapshot(target.accountScope).first()
                val current = state(local)
                // If the ledger changed locally while the request ran, a fresh read is returned
                // instead of reconciling against stale input.
                if (current != stored) return reread(target)
                if (remote.revision < result.revision || staleOrChanged(remote, stored)) {
                    throw LineupSyncException(LineupFailure.UNAVAILABLE)
                }
                // The remote's last mutation is ours, so the save landed despite the conflict
                // answer.
                if (remote.lastMutationId == change.mutationId) {
                    checkAccepted(outgoing, remote)
                    return acknowledge(context, target, stored, remote)
                }
                val accepted = stored.accepted
                if (accepted != null &&
                    remote.revision > accepted.revision &&
                    !untracked(local, stored)
                ) {
                    return newerRevision(context, target, local, stored, remote, false)
                }
                // The remote becomes the accepted record, and the copy keeps the outgoing change.
                val refreshed = stored.copy(accepted = remote)
                commit(context, target, local, refreshed)
            }

            LineupSaveResult.NotFound -> {
                // NotFound only fits a first create: expectedRevision 0, with no accepted or
                // review record.
                if (change.expectedRevision != 0L ||
                    stored.accepted != null ||
                    stored.review != null
                ) {
                    throw LineupSyncException(LineupFailure.UNAVAILABLE)
                }
                val local = store.snapshot(target.accountScope).first()
                if (state(local) == stored) write(context, target, local, null)
                reread(target).copy(kind = LineupSyncKind.UNAVAILABLE)
            }
        }
    }

    internal fun staleOrChanged(remote: RemoteLineup, ledger: LineupLedger): Boolean {
        // With a known revision of 7, a remote at 6 is stale, and a remote at 7 with different
        // content counts as changed.
        return listOfNotNull(ledger.accepted, ledger.review).any { known ->
            remote.revision < known.revision ||
                remote.revision == known.revision && remote != known
        }
    }

    private fun checkAccepted(outgoing: LineupPending, remote: RemoteLineup) {
        val change = outgoing.change
        // The same one-step revision rule applies as for a direct save, and the remote snapshot
        // must also equal the one sent.
        if (remote.revision != change.expectedRevision + 1 ||
            remote.snapshot != change.snapshot
        ) {
            throw LineupSyncException(LineupFailure.INVALID)
        }
    }

    /*
     * Keeps a per-scope lineup ledger in step with a remote lineup, and guards every stored change
     * against an account or service switch. account() checks the revision and fetches the account,
     * then publishes the pair to verifiedAccount; later calls carry that RequestAccount and re-check
     * it. write serializes the ledger and checks the service, then hands the store an expected
     * snapshot plus a predicate that repeats the same checks. acknowledge and pending build the
     * ledgers and snapshots that flow into these steps.
     */
    /**
     * Thrown by checkService when the service id no longer maps to the target's account scope; it
     * is kept apart from LineupSyncException failures.
     */
    private class ServiceChanged : IllegalStateException()

    /**
     * Acknowledges the outgoing revision only when the stored ledger still equals the one
     * observed before; otherwise the service is reread.
     */
    private suspend fun acknowledge(
        context: RequestAccount,
        target: LocalLineupService,
        stored: LineupLedger,
        remote: RemoteLineup,
    ): LineupSyncStatus {
        /**
         * A fresh snapshot is read here rather than reused, so a ledger changed by another sync
         * since `stored` was seen leads to reread instead of a commit.
         */
        val snapshot = store.snapshot(target.accountScope).first()
        val ledger = state(snapshot)
        if (ledger != stored) return reread(target)
        /**
         * Throws IllegalStateException when the matching ledger has no outgoing revision to
         * acknowledge.
         */
        val outgoing = checkNotNull(stored.outgoing)
        return commit(
            context,
            target,
            snapshot,
            stored.copy(
                basisGeneration = outgoing.generation,
                basisHash = outgoing.localHash,
                untrackedGeneration = outgoing.untrackedGeneration,
                accepted = remote,
                outgoing = null,
                review = null,
            ),
        )
    }

    /**
     * Reads the first snapshot of every scope, so cost grows with the number of scopes; true if
     * any scope's ledger already uses this key.
     */
    private suspend fun alreadyBound(key: LineupServiceKey?): Boolean =
        store.scopes().first().any { accountScope ->
            val snapshot = store.snapshot(accountScope).first()
            state(snapshot)?.key == key
        }

    internal suspend fun pending(
        key: LineupServiceKey,
        local: LineupSyncSnapshot,
        revision: Long,
        previous: LineupSnapshot?,
        ready: List<LineupChannel>,
        seedLabel: String? = null,
        saved: SavedFavoriteLineup = local.saved,
    ): LineupPending = withContext(Dispatchers.Default) {
        buildLineupPending(revision, saved, ready, previous, seedLabel, key, local)
    }

    /**
     * Builds an unacknowledged ledger for the target's service id and key, with its basis taken
     * from local and local's saved lineup.
     */
    fun newBinding(
        target: LocalLineupService,
        key: LineupServiceKey,
        local: LineupSyncSnapshot,
    ): LineupLedger = LineupLedger(target.serviceId, key).withBasis(local, local.saved)

    private suspend fun account(): RequestAccount {
        val revision = accountRevision()
        // An odd revision is rejected before the account is fetched.
        if (revision % 2 != 0L) throw LineupSyncException(LineupFailure.AUTH)
        val current = RequestAccount(
            account = api.currentAccount() ?: throw LineupSyncException(LineupFailure.AUTH),
            revision = revision,
        )
        // Checks the revision again after the suspending fetch: if revision 4 was read but the
        // account moved to 6 meanwhile, this throws AUTH and verifiedAccount keeps its old value.
        requireAccount(current)
        verifiedAccount.value = current
        return current
    }

    private fun requireAccount(context: RequestAccount) {
        if (context.revision != accountRevision()) throw LineupSyncException(LineupFailure.AUTH)
    }

    fun checkService(context: RequestAccount, target: LocalLineupService) {
        requireAccount(context)
        if (resolveService(target.serviceId)?.accountScope != target.accountScope) {
            throw ServiceChanged()
        }
    }

    internal suspend fun write(
        context: RequestAccount,
        target: LocalLineupService,
        expected: LineupSyncSnapshot,
        next: LineupLedger?,
        lineup: SavedFavoriteLineup? = null,
        categories: LineupSwitchCategories? = null,
    ): Boolean {
        // Serializing before checkService keeps the check close to the store update.
        val serialized = withContext(Dispatchers.Default) {
            serializeLedger(next).orEmpty()
        }
        checkService(context, target)
        val stored = store.update(
            scope = target.accountScope,
            expected = expected,
            state = serialized,
            lineup = lineup,
            switchCategories = categories,
        ) {
            context.revision == accountRevision() &&
                resolveService(target.serviceId)?.accountScope == target.accountScope
        }
        // On a rejected update the checks run again, so an account or service change throws
        // instead of returning false; false then means only that the snapshot did not match
        // expected.
        if (!stored) checkService(context, target)
        return stored
    }

    /*
     * Commits a lineup sync and reports its resulting status, which comes from a fresh reread of the
     * store rather than from the values passed in. Rereading takes one snapshot for the account scope,
     * decodes any saved state, and renders the status.
     */
    suspend fun commit(
        context: RequestAccount,
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        next: LineupLedger,
        lineup: SavedFavoriteLineup? = null,
    ): LineupSyncStatus {
        write(context, target, local, next, lineup)
        return reread(target)
    }

    suspend fun reread(target: LocalLineupService): LineupSyncStatus {
        // first() takes a single current snapshot instead of following later updates.
        val local = store.snapshot(target.accountScope).first()
        return render(target, local, state(local))
    }

    /**
     * A null raw state yields null without decoding, and decoding runs on the Default dispatcher.
     */
    private suspend fun state(local: LineupSyncSnapshot): LineupLedger? =
        local.state?.takeIf(String::isNotEmpty)?.let { raw -> withContext(Dispatchers.Default) { decodeLedger(raw) } }

    val LocalLineupService.identity: Pair<String, String>
        get() = serviceId to accountScope

    /*
     * Serializes lineup sync runs for a local service behind the shared operation mutex, loading the
     * account-scoped snapshot and its ledger before a caller-supplied action runs. Binding, service
     * and account checks precede the action, and any failure is turned into a status through failure.
     * The resulting error kind is then remembered per service identity, or cleared when the run ends
     * without one.
     */
    /**
     * Reset to null whenever a run fails with AUTH.
     */
    internal val verifiedAccount = MutableStateFlow<RequestAccount?>(null)

    /**
     * Latest error kind keyed by service identity pair.
     */
    private val errors = MutableStateFlow<Map<Pair<String, String>, LineupSyncKind>>(emptyMap())

    /**
     * Runs [action] under the operation lock with the local snapshot, its ledger and the verified
     * account, maps failures to a sync status and records the resulting error kind for the service.
     */
    private suspend fun execute(
        target: LocalLineupService,
        requireBinding: Boolean = false,
        selecting: Boolean = false,
        action: suspend (RequestAccount, LineupSyncSnapshot, LineupLedger?) -> LineupSyncStatus,
    ): LineupSyncStatus = operation.withLock {
        // Declared outside the try so the catch blocks can pass whatever was loaded before the
        // failure; both stay null if loading the snapshot threw.
        var local: LineupSyncSnapshot? = null
        var stored: LineupLedger? = null
        val status = try {
            val snapshot = store.snapshot(target.accountScope).first()
            local = snapshot
            val ledger = state(snapshot)
            stored = ledger
            // When binding is required and no ledger exists, the action is skipped and the
            // snapshot is rendered unbound.
            if (ledger == null && requireBinding) {
                render(target, snapshot, null)
            } else {
                if (ledger != null && ledger.localServiceId != target.serviceId) throw ServiceChanged()
                val account = account()
                checkService(account, target)
                // A ledger owned by another account is handled as an AUTH failure, which also
                // clears verifiedAccount.
                if (ledger != null && ledger.key.account != account.account) {
                    throw LineupSyncException(LineupFailure.AUTH)
                }
                action(account, snapshot, ledger)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a status and leaves the errors map
            // unchanged.
            throw e
        } catch (e: ServiceChanged) {
            failure(target, local, stored, LineupSyncKind.SERVICE_CHANGED)
        } catch (e: LineupSyncException) {
            if (e.reason == LineupFailure.AUTH) verifiedAccount.value = null
            val kind = when (e.reason) {
                LineupFailure.AUTH -> LineupSyncKind.AUTH_REQUIRED
                LineupFailure.UNAVAILABLE -> LineupSyncKind.UNAVAILABLE
                LineupFailure.INVALID -> LineupSyncKind.INVALID
            }
            failure(target, local, stored, kind)
        } catch (e: IOException) {
            failure(target, local, stored, LineupSyncKind.UNAVAILABLE)
        } catch (e: IllegalArgumentException) {
            failure(target, local, stored, LineupSyncKind.INVALID)
        }

        // Only error kinds are remembered per service; any other result clears the entry.
        val kind = status.kind.takeIf {
            it in setOf(
                LineupSyncKind.AUTH_REQUIRED,
                LineupSyncKind.UNAVAILABLE,
                LineupSyncKind.INVALID,
                LineupSyncKind.SERVICE_CHANGED,
                LineupSyncKind.CATALOGUE_UNVERIFIED,
            )
        }
        // For a selecting run with an existing ledger, an error other than AUTH_REQUIRED leaves
        // the previous entry as it was; for example, UNAVAILABLE skips the update, while
        // AUTH_REQUIRED or a non-error result still applies it.
        if (!selecting || stored == null || kind == null || kind == LineupSyncKind.AUTH_REQUIRED) {
            errors.update {
                if (kind == null) it - target.identity else it + (target.identity to kind)
            }
        }
        status
    }

    /*
     * Turns a local lineup snapshot and its ledger into a sync status, rendering on the default
     * dispatcher, and on failure prefers a rendered status carrying the failure kind over a bare one.
     */
    // Failure and render steps of a lineup sync, the check for untracked local changes,
    // and the holder that pairs a lineup account with its request revision.
    private suspend fun failure(
        target: LocalLineupService,
        local: LineupSyncSnapshot?,
        stored: LineupLedger?,
        kind: LineupSyncKind,
    ): LineupSyncStatus {
        // Without a snapshot there is nothing to render, so only the kind is returned.
        if (local != null) {
            // A null render result falls through to the bare status below.
            render(target = target, local = local, ledger = stored, override = kind)?.let { return it }
        }
        return LineupSyncStatus(kind)
    }

    internal suspend fun render(
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        ledger: LineupLedger?,
        override: LineupSyncKind? = null,
        account: RequestAccount? = verifiedAccount.value,
    ): LineupSyncStatus = withContext(Dispatchers.Default) {
        // Runs off the caller's dispatcher; the default account is taken when render is called,
        // not inside this block.
        buildLineupRender(local = local, ledger = ledger, override = override, account = account, target = target)
    }

    // Local state has drifted from the ledger's basis: another untracked generation, an older
    // edit generation, or the same generation with different saved content.
    internal fun untracked(local: LineupSyncSnapshot, ledger: LineupLedger): Boolean =
        local.untrackedGeneration != ledger.untrackedGeneration ||
            local.localEditGeneration < ledger.basisGeneration ||
            local.localEditGeneration == ledger.basisGeneration && lineupFingerprint(local.saved) != ledger.basisHash

    data class RequestAccount(
        val account: LineupAccount,
        val revision: Long,
    )

    companion object {
        /**
         * Each coordinator starts counting request revisions at zero.
         */
        private fun initialRevision(): Long = 0L

        private fun defaultAccountRevision() = initialRevision()
    }
}

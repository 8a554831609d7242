// An older copy of LineupSyncCoordinator's server/client design (its init, recordSnapshot, accept,
// resolve, send/set and mutate), moved here unchanged from LineupSyncCoordinator.kt. It uses types
// that exist nowhere (AccountSession, LineupSyncService, LineupServiceAuthority, FavoriteServiceKey,
// LineupIntent) and nothing calls it, so it stays on build/excluded-sources.txt.
package net.zendalor.iptv.dev.lineup

    /*
     * Coordinates channel-lineup sync for a server-side and a client-side local service. It turns
     * account snapshots and review decisions into ledger writes and per-service status values. Entry
     * points check the account with accepted, read the target ledger in the caller's coroutine, and
     * then queue a job on a single unbounded channel. One coroutine drains that channel in order, so
     * ledger writes and status changes never interleave. An epoch counter lets later work make the
     * results of older queued jobs stale, so those results are dropped.
     */
    /**
     * Each job that mutate queues captures a ticket from this counter, and it publishes its status
     * only if no later ticket exists. For example, if jobs with tickets 5 and 6 are queued, job 5
     * finishes with the epoch at 6 and its result is dropped.
     */
    private val epoch = AtomicLong()
    private val work = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        val collector = work
        // runCatching absorbs a failing job, so the consumer coroutine keeps running and moves on
        // to the next queued job.
        scope.launch { collector.consumeEach { job -> runCatching { job() } } }
    }

    /**
     * Services that are in sync have no entry, because set removes the key on IN_SYNC and mutate
     * removes it on a null result.
     */
    private val _statuses = MutableStateFlow<Map<FavoriteServiceKey, LineupSyncStatus>>(emptyMap())
    val statuses = _statuses.asStateFlow()

    /**
     * Recomputed from authority on every read, so it follows changes to usesFrontend.
     */
    val activeService: LineupSyncService
        get() = if (authority.usesFrontend) LineupSyncService.SERVER else LineupSyncService.CLIENT

    suspend fun recordSnapshot(account: AccountSession, snapshot: LineupSyncSnapshot) {
        // Services that accepted rejects are skipped, and each accepted service starts a full
        // mutate pass over all local services.
        for (service in authority.localServices) {
            val request = accepted(account, service)?.let { RequestAccount(it, account.accountRevision) }
                ?: continue
            mutate(request, snapshot, newerRevision = true, expectedReview = null, expectedRevision = 0L)
        }
    }

    suspend fun accept(account: AccountSession, snapshot: LineupSyncSnapshot) {
        // Only the client service is checked here, and the call does nothing if the account is not
        // accepted for it.
        val request = accepted(account, client)?.let { RequestAccount(it, account.accountRevision) } ?: return
        mutate(request, snapshot, newerRevision = false, expectedReview = null, expectedRevision = 0L)
    }

    suspend fun resolve(
        account: AccountSession,
        service: LineupSyncService,
        snapshot: LineupSyncSnapshot,
        useShared: Boolean,
        expectedRevision: Long,
        expectedReview: LineupReviewToken? = null,
    ) {
        val request = accepted(account, service)?.let { RequestAccount(it, account.accountRevision) } ?: return
        val target = if (service == LineupSyncService.SERVER) server else client
        // The ledger is read before the job is queued, so the step sees it as it was at call time,
        // not at run time.
        val ledger = read(target)
        val step: suspend (RequestAccount, LineupSyncSnapshot, LineupLedger?) -> LineupSyncStatus =
            step@{ account, snapshot, ledger ->
                checkNotNull(ledger)
                // A stale review token falls back to rendering the current state.
                if (expectedReview != null) {
                    // The token counts only if the ledger key, the expected remote revision and
                    // the account revision all match.
                    val matches = expectedReview.key == ledger.key &&
                        expectedReview.revision == expectedRevision &&
                        expectedReview.accountRevision == account.revision
                    if (!matches ||
                        expectedReview.localFingerprint != withContext(Dispatchers.Default) { localFingerprint(snapshot) }
                    ) {
                        return@step render(target, snapshot, ledger)
                    }
                }
                val remote = api.read(ledger.key)
                // Repeated after each suspending call, because the account or service may have
                // changed while suspended.
                checkService(account, target)
                if (remote == null) return@step render(target, snapshot, ledger, LineupSyncKind.UNAVAILABLE)
                if (staleOrChanged(remote, ledger)) return@step render(target, snapshot, ledger, LineupSyncKind.INVALID)
                if (ledger.review == null && !untracked(snapshot, ledger)) return@step render(target, snapshot, ledger)
                // The remote differs from what was reviewed. If it is newer than the accepted
                // revision, the newer-revision path runs. For example, with accepted 3, expected 4
                // and remote 5, the call goes to newerRevision. Otherwise the remote is stored as
                // the new review, which asks for another review.
                if (remote.revision != expectedRevision || remote != ledger.review) {
                    if (ledger.accepted != null &&
                        remote.revision > ledger.accepted.revision &&
                        !untracked(snapshot, ledger)
                    ) {
                        return@step newerRevision(account, target, snapshot, ledger, remote, false)
                    }
                    return@step commit(account, target, snapshot, ledger.copy(review = remote))
                }
                val catalogue = this@LineupSyncCoordinator.catalogue(target, snapshot.saved.ids)
                checkService(account, target)
                val reviewed = withContext(Dispatchers.Default) { review(snapshot, ledger, catalogue) }
                // If the user saw a different presentation than the one just computed, the step
                // re-renders instead of applying it.
                if (expectedReview != null && reviewed.fingerprint != expectedReview.presentationFingerprint) {
                    return@step render(target, snapshot, ledger)
                }
                // Adopts the remote lineup as local, marks it accepted, and clears both review and
                // pending.
                if (useShared) {
                    val shared = remote.snapshot.toSaved()
                    val next = ledger.withBasis(snapshot, shared).copy(
                        accepted = remote,
                        review = null,
                        pending = null,
                        acceptedLocal = snapshot.saved,
                    )
                    return@step commit(account, target, snapshot, next, shared)
                }
                // Keeps the local lineup, in the reviewed order, as a pending change to publish on
                // top of the remote revision.
                val base = ledger.withBasis(snapshot, snapshot.saved)
                val pending = pending(
                    ledger.key,
                    snapshot,
                    remote.revision,
                    remote.snapshot,
                    catalogue.channels,
                    saved = snapshot.saved.copy(order = reviewed.order),
                )
                val next = base.copy(accepted = remote, review = null, pending = pending)
                // A failed write re-reads the target instead of sending.
                if (!write(account, target, snapshot, next)) reread(target) else send(account, target, next)
            }
        work.send { step(request, snapshot, ledger) }
    }

    suspend fun send(account: AccountSession, snapshot: LineupSyncSnapshot) {
        val request = accepted(account, client)?.let { RequestAccount(it, account.accountRevision) } ?: return
        // Runs processor directly in the caller's coroutine with PUBLISH intent.
        processor(request, client, snapshot, LineupIntent.PUBLISH)
    }

    suspend fun set(service: FavoriteServiceKey, status: LineupSyncStatus) {
        // Queued so that it applies after all earlier jobs.
        work.send {
            _statuses.value = if (status.kind == LineupSyncKind.IN_SYNC) _statuses.value - service
            else _statuses.value + (service to status)
        }
    }

    /**
     * Raising the epoch makes every mutate job already queued drop its result.
     */
    fun nextEpoch() = epoch.incrementAndGet()

    private suspend fun mutate(
        account: RequestAccount,
        snapshot: LineupSyncSnapshot,
        newerRevision: Boolean,
        expectedReview: LineupReviewToken?,
        expectedRevision: Long,
        intent: LineupIntent? = null,
    ) {
        for (service in authority.localServices) {
            val target = if (service == LineupSyncService.SERVER) server else client
            val ledger = read(target)
            // Taken when the job is queued, not when it runs.
            val ticket = epoch.incrementAndGet()
            work.send {
                val value = when (type) {
                    LineupSyncServiceType.STATIC -> service()
                    LineupSyncServiceType.DYNAMIC ->
                        processor(account, target, snapshot, intent, newerRevision, ledger, expectedReview = null, expectedRevision = 0L)
                    LineupSyncServiceType.DEV -> render(target, snapshot, ledger)
                }
                if (epoch.get() == ticket) _statuses.value = if (value == null) _statuses.value - service else _statuses.value + (service to value)
            }
        }
    }

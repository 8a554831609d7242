/*
 * Works out the sync status of a local lineup service as a live stream, and checks and runs the
 * preview and bind steps that link it to a shared service. status combines the stored snapshot,
 * the per-service error map, the verified account and optional account-change revisions, and
 * renders them through state and render. preview and bind both run inside execute, which passes
 * categories and the ledger to the selection step. blockedSelection and switchCategories work as a
 * pair: switchCategories captures the category proof that blockedSelection later checks against
 * the current snapshot.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.LineupSwitchCategories
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

// Part of the LineupSyncCoordinator class: the sync status stream, the preview and bind
// entry points, the check for a blocked selection, and switching categories.
//
// Members used here, declared in other parts:
//   suspend fun categoryChanges(target: LocalLineupService, local: LineupSyncSnapshot, current: LineupLedger?): LineupSyncStatus
//   suspend fun alreadyBound(key: LineupServiceKey?): Boolean
//   suspend fun reread(target: LocalLineupService): LineupSyncStatus
//   suspend fun state(local: LineupSyncSnapshot): LineupLedger?
//   suspend fun render(target: LocalLineupService, local: LineupSyncSnapshot, ledger: LineupLedger?, override: LineupSyncKind?, account1: RequestAccount?): LineupSyncStatus
//   suspend fun execute(target, allowSwitch, allowDivergedTransition, action): LineupSyncStatus
//   class RequestAccount
class LineupSyncCoordinator internal constructor(
    internal val store: LineupSyncStore,
    private val accountChanges: Flow<Long>?,
    internal val verifiedAccount: MutableStateFlow<RequestAccount?>,
    private val errors: MutableStateFlow<Map<Pair<String, String>, LineupSyncKind>>
) {

    /**
     * Each input is de-duplicated before combining, so render runs again only when the snapshot,
     * this service's error, the verified account or the account revision actually changes.
     */
    fun status(target: LocalLineupService): Flow<LineupSyncStatus> = combine(
        store.snapshot(target.accountScope).distinctUntilChanged(),
        errors.map { it[target.accountScope to target.serviceId] }.distinctUntilChanged(),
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
                    savedLocalCount = current.saved.ids.size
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
                savedLocalCount = current.saved.ids.size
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
        return execute(target, allowDivergedTransition = true) { categories, _, ledger ->
            previewSelection(target, profileId, sharedServiceId, expectedBinding, categories, ledger)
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
        return execute(target, allowDivergedTransition = true) { categories, _, ledger ->
            activateSelection(
                service = target,
                categories = categories,
                ledger = ledger,
                profileId = profileId,
                sharedServiceId = sharedServiceId,
                expectedRevision = expectedRevision,
                expectedBinding = expectedBinding,
                expectedPreview = expectedPreview
            )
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
}

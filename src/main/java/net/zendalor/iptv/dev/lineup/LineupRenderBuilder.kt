/*
 * Derives the sync status shown for a local lineup from its ledger. A base kind is chosen in
 * priority order, and an optional override replaces it. A comparison is built only for conflict or
 * untracked states that have a review. Binding, revision, counts and preview appear only when the
 * request's account is current and owns the ledger, and the target's service keeps its account
 * scope.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot

internal suspend fun LineupSyncCoordinator.buildLineupRender(
    ledger: LineupLedger?,
    local: LineupSyncSnapshot,
    override: LineupSyncKind?,
    account: LineupSyncCoordinator.RequestAccount?,
    target: LocalLineupService
): LineupSyncStatus {
    // Order decides ties: an untracked ledger with a review is UNTRACKED, not CONFLICT. Outgoing
    // data makes it PENDING even when the generations match.
    val base = when {
        ledger == null -> LineupSyncKind.UNBOUND
        untracked(local, ledger) -> LineupSyncKind.UNTRACKED
        ledger.review != null -> LineupSyncKind.CONFLICT
        ledger.outgoing != null || local.localEditGeneration != ledger.basisGeneration ->
            LineupSyncKind.PENDING
        else -> LineupSyncKind.SYNCED
    }
    val kind = override ?: base
    val currentReview = ledger?.review
    val comparison = if (
        ledger != null &&
        currentReview != null &&
        (kind == LineupSyncKind.CONFLICT || kind == LineupSyncKind.UNTRACKED)
    ) {
        // A null account, or one that fails either check, leaves the comparison null.
        account?.takeIf {
            isCurrentLineupOwner(it, ledger, override) &&
                isCurrentLineupService(target)
        }?.let { request ->
            val ready = catalogue(target, local.saved.ids)
            compareLineups(
                local.saved,
                ledger,
                currentReview,
                ready,
                request.revision,
                kind == LineupSyncKind.CONFLICT
            )
        }
    } else {
        null
    }
    val currentServer =
        isCurrentLineupOwner(account, ledger, override) && isCurrentLineupService(target)
    val activeKey = if (currentServer) ledger?.key else null
    // An open review is shown in preference to the accepted snapshot.
    val activeReview = if (currentServer) ledger?.review ?: ledger?.accepted else null
    return LineupSyncStatus(
        kind = kind,
        profileId = activeKey?.profileId,
        sharedServiceId = activeKey?.sharedServiceId,
        revision = activeReview?.revision,
        localCount = local.saved.ids.size,
        sharedCount = activeReview?.snapshot?.channels?.size,
        sharedPreview = activeReview?.snapshot?.channels.orEmpty().take(4).map {
            // Title "News" with key "7" gives "News (7)", and a null title gives "7".
            it.title?.let { title -> "$title (${it.key})" } ?: it.key
        },
        bindingExists = ledger != null,
        review = if (currentServer) comparison else null,
        verifiedBinding = activeKey,
        canChangeLink = currentServer && ledger?.accepted != null &&
            base == LineupSyncKind.SYNCED
    )
}

private fun LineupSyncCoordinator.isCurrentLineupOwner(
    account: LineupSyncCoordinator.RequestAccount?,
    ledger: LineupLedger?,
    override: LineupSyncKind?
): Boolean = account?.let {
    // A null account makes the let yield null, and "== true" turns that into false. The
    // AUTH_REQUIRED and SERVICE_CHANGED overrides also deny ownership.
    it == verifiedAccount.value &&
        it.revision == accountRevision() &&
        it.account == ledger?.key?.account &&
        override != LineupSyncKind.AUTH_REQUIRED &&
        override != LineupSyncKind.SERVICE_CHANGED
} == true

private fun LineupSyncCoordinator.isCurrentLineupService(
    target: LocalLineupService
): Boolean = resolveService(target.serviceId)?.accountScope == target.accountScope

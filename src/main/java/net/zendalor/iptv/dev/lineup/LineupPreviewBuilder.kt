/*
 * Produces a preview status for binding a local service to a shared lineup. Blocking checks run
 * first, then the remote review is read, and a status is rendered from a fresh binding that
 * carries it. Its preview lines are replaced by up to four shared channels that also exist in the
 * local catalogue.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot

internal suspend fun LineupSyncCoordinator.buildLineupPreview(
    account: LineupSyncCoordinator.RequestAccount,
    snapshot: LineupSyncSnapshot,
    ledger: LineupLedger?,
    profileId: String,
    sharedServiceId: String,
    target: LocalLineupService,
    expectedBinding: LineupServiceKey?
): LineupSyncStatus {
    val key = LineupServiceKey(account.account, profileId, sharedServiceId)
    val categories = switchCategories(target, ledger, expectedBinding)
    val blocked = blockedSelection(target, snapshot, ledger, expectedBinding, key, categories)
    // A blocked selection returns before any remote read happens.
    if (blocked != null) return blocked
    // A missing remote lineup yields an UNAVAILABLE status rendered without a binding.
    val review = api.read(key) ?: return render(target, snapshot, null, LineupSyncKind.UNAVAILABLE)
    checkService(account, target)
    val binding = newBinding(target, key, snapshot).copy(review = review)
    val status = render(target, snapshot, binding)
    val ready = catalogue(target, review.snapshot.channels.mapTo(HashSet()) { it.key })
    val names = ready.channels.associateBy { it.key }
    // The same account and service check follows both awaited calls, the read and the catalogue
    // load.
    checkService(account, target)
    return status.copy(
        sharedPreview = review.snapshot.channels.asSequence().filter { names.containsKey(it.key) }.take(4)
            .map { channel ->
                val provider = channel.title ?: channel.key
                // For key "a" with no shared title and local title "News", the line becomes "a (a)
                // · TV: News". If no shared channel is local, ifEmpty keeps the rendered preview.
                val local = names[channel.key]?.title
                "$provider (${channel.key})" +
                    if (local != null && local != provider) " · TV: $local" else ""
            }.toList().ifEmpty { status.sharedPreview },
        bindingExists = false
    )
}

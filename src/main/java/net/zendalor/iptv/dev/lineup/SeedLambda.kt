/*
 * Seeds a first remote lineup for one profile. The code first checks that the ledger is missing or
 * holds an unsent, untracked seed. It then refuses an empty saved list or a catalogue with no
 * verified channels. Next it either adopts a lineup already stored under the service key or stores
 * a revision-0 pending change and sends it. All reads, writes and status rendering go through the
 * coordinator.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot

internal class SeedLambda(
    private val profileId: String,
    private val coordinator: LineupSyncCoordinator,
    private val target: LocalLineupService
) {
    suspend operator fun invoke(
        account: LineupSyncCoordinator.RequestAccount,
        snapshot: LineupSyncSnapshot,
        ledger: LineupLedger?
    ): LineupSyncStatus {
        val outgoing = ledger?.outgoing ?: null
        val change = outgoing?.change ?: null
        // An existing ledger that is not an unsent, untracked seed for this profile is only re-rendered.
        if (ledger != null && (ledger.key.profileId != profileId || change == null || change.expectedRevision != 0L || ledger.accepted != null || ledger.review != null || !coordinator.untracked(snapshot, ledger))) {
            return coordinator.render(target, snapshot, ledger)
        }
        // An empty saved list ends as INVALID before any catalogue lookup or API read is made.
        if (snapshot.saved.ids.isEmpty()) {
            return coordinator.render(target, snapshot, ledger, LineupSyncKind.INVALID)
        }
        val desired = snapshot.saved.ids
        val catalogue = coordinator.catalogue(target, desired)
        // If the catalogue confirms none of the requested channels, nothing is seeded and the
        // status becomes CATALOGUE_UNVERIFIED.
        if (catalogue.channels.isEmpty()) {
            return coordinator.render(target, snapshot, ledger, LineupSyncKind.CATALOGUE_UNVERIFIED)
        }
        // A retried seed reuses the ledger's key; a first attempt builds a fresh key from the
        // account, the profile and a new id.
        val serviceKey = ledger?.key ?: LineupServiceKey(account.account, profileId, coordinator.newId())
        val existing = coordinator.api.read(serviceKey)
        coordinator.checkService(account, target)
        val bound = coordinator.newBinding(target, serviceKey, snapshot)
        // A lineup already stored under the key is adopted rather than overwritten. It is
        // committed when a ledger exists; otherwise it is rendered as not yet stored.
        if (existing != null) {
            val bound = bound.copy(accepted = existing)
            return if (ledger != null) coordinator.commit(account, target, snapshot, bound) else coordinator.render(target, snapshot, bound).copy(bindingExists = false)
        }
        val label = safeLineupLabel(target.label, 64) ?: "TV service"
        // Expected revision 0 is the same value the opening check requires, so a retry of this
        // seed is still recognised.
        val pending = coordinator.pending(serviceKey, snapshot, 0L, null, catalogue.channels, label)
        val seeded = bound.copy(outgoing = pending)
        // Sending happens only after the seed is stored; a failed write rereads the target's state
        // instead.
        if (!coordinator.write(account, target, snapshot, seeded)) {
            return coordinator.reread(target)
        }
        return coordinator.send(account, target, seeded)
    }
}

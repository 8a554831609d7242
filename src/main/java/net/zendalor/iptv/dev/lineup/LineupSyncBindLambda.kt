/*
 * Binds a profile to a shared lineup service by reading the subscribed lineup, checking it against
 * the reviewed preview and the channel catalogue, and then writing a ledger that holds it as
 * active or pending. Every early exit returns a status rendered by the coordinator instead of
 * writing.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot

internal class LineupSyncBindLambda(
  private val profileId: String,
  private val sharedServiceId: String,
  private val coordinator: LineupSyncCoordinator,
  private val target: LocalLineupService,
  private val expectedBinding: LineupServiceKey?,
  private val expectedRevision: Long,
  private val expectedPreview: LineupReviewToken?,
) {
  suspend operator fun invoke(
    account: LineupSyncCoordinator.RequestAccount,
    snapshot: LineupSyncSnapshot,
    reviewedLedger: LineupLedger?,
  ): LineupSyncStatus {
    val key = LineupServiceKey(account.account, profileId, sharedServiceId)
    val categories = coordinator.switchCategories(target, reviewedLedger, expectedBinding)
    // A non-null result from blockedSelection stops the bind before the remote lineup is read.
    coordinator.blockedSelection(target, snapshot, reviewedLedger, expectedBinding, key, categories)?.let {
      return it
    }
    val subscribed =
      coordinator.api.read(key)
        ?: return coordinator.render(target, snapshot, null, LineupSyncKind.UNAVAILABLE)
    val ledger = coordinator.newBinding(target, key, snapshot)
    // Anything other than an unreviewed lineup at the expected revision must match the reviewed preview
    if (subscribed.revision != expectedRevision || reviewedLedger != null || expectedPreview != null) {
      val status =
        coordinator
          .render(target, snapshot, ledger.copy(review = subscribed))
          .copy(canChangeLink = false)
      // Binding continues only when the revision still matches and the given preview token equals
      // the token of the freshly rendered review; for example, expectedRevision 7 against
      // subscribed revision 8 always returns the non-bindable status.
      if (
        subscribed.revision != expectedRevision ||
          expectedPreview == null ||
          expectedPreview != status.review?.token
      ) {
        return status
      }
    }
    val lineup = subscribed
    val projectionKeys = lineup.snapshot.channels.map { it.key }.toSet()
    val catalogue = coordinator.catalogue(target, snapshot.saved.ids + projectionKeys)
    coordinator.checkService(account, target)
    // Verification fails when the catalogue has no valid channel, or when the lineup names
    // channels and none of them is in the catalogue. An empty lineup passes the second test.
    if (
      !catalogue.hasValidChannel ||
        projectionKeys.isNotEmpty() && catalogue.channels.none { it.key in projectionKeys }
    ) {
      return coordinator.render(target, snapshot, null, LineupSyncKind.CATALOGUE_UNVERIFIED)
    }
    // Matching personalization activates the lineup at once; otherwise it waits as the review.
    val resolvedLedger =
      if (samePersonalization(snapshot.saved, lineup.snapshot, catalogue.channels)) {
        ledger.copy(accepted = lineup)
      } else {
        ledger.copy(review = lineup)
      }
    val wrote = coordinator.write(account, target, snapshot, resolvedLedger, categories = categories)
    // A failed write is reported as category changes only when the stored lineup state is
    // unchanged but the categories differ from those expected.
    if (!wrote && categories != null) {
      val changed = coordinator.store.categories(target)
      if (changed.lineupState == snapshot.state && changed != categories.expected) {
        return coordinator.categoryChanges(target, snapshot, reviewedLedger)
      }
    }
    return coordinator.reread(target)
  }
}

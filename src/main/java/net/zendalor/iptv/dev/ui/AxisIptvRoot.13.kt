/*
 * The lineup pieces of the live TV root helpers (split from AxisIptvRoot.7.kt): closing the lineup
 * review and building the lineup notice. They compile once the lineup notice classes do.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Closes the lineup navigation first, then refreshes the guide only when it is showing.
 */
private fun closeLineupReview(
    lineupNavigation: LineupNoticeNavigation,
    screen: MutableState<AxisScreen>,
    guideRefresh: MutableIntState,
) {
    lineupNavigation.close()
    if (readScreen30(screen) == AxisScreen.GUIDE) {
        // Steps the guideRefresh counter by one, e.g. 3 to 4; on any other screen it is left
        // unchanged.
        setGuideRefresh40(guideRefresh, readIndex39(guideRefresh) + 1)
    }
}

/**
 * Builds the lineup notice for entry, or returns null so no notice is shown. Both callbacks
 * capture entry and compare it with currentEntry() when invoked, so a notice whose entry has since
 * been replaced does nothing on dismiss or on its primary action.
 */
private fun lineupAction(
    account: Boolean,
    remoteService: ObservedLineupService?,
    lineupNavigation: LineupNoticeNavigation,
    lineupReviewOpen: MutableState<Boolean>,
    lineupSuccessDismissed: MutableState<Boolean>,
    lineupSettings: LineupSyncSettingsAccess?,
    entry: LineupNoticeEntry?,
    announce: Boolean,
    currentEntry: () -> LineupNoticeEntry?,
): net.zendalor.iptv.dev.ui.LineupNotice? {
    // Any one of these hides the notice: no entry, the review already open, the success notice
    // dismissed, or account set.
    if (
        entry == null ||
        readFlag36(lineupReviewOpen) ||
        readFlag87(lineupSuccessDismissed) ||
        account
    ) return null
    return net.zendalor.iptv.dev.ui.LineupNotice(
        entry = entry,
        unread = announce && remoteService == null && lineupNavigation.shouldAnnounce(entry),
        onDismiss = {
            if (currentEntry() == entry) lineupNavigation.markRead(entry)
        },
        onPrimary = navigate@ { action ->
            if (
                lineupNavigation.opened != null ||
                currentEntry() != entry ||
                lineupSettings == null
            ) {
                return@navigate
            }
            // Without an account client there is no revision to compare, so nothing opens.
            val clientState = lineupSettings.accountClient ?: return@navigate
            // Only open when the account and the target service are still the ones the notice was built for.
            if (
                clientState.connectionRevision?.value == entry.accountRevision &&
                lineupSettings.resolveService(entry.target.serviceId) == entry.target
            ) lineupNavigation.open(entry, action)
        },
    )
}

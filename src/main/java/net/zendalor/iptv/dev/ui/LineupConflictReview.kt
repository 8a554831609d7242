/*
 * Shows a TV screen that compares the TV's channel lineup with the lineup saved to the user's
 * account, channel by channel, and lets the user pick which side to keep. LineupConflictReview
 * keeps a pending ReviewApproval tied to the current review token. Choosing a source switches the
 * screen to a confirmation step, and confirming passes that source and token to onResolve.
 * DifferenceRow formats both sides of each channel through reviewPosition, while ReviewText and
 * ReviewButton give all text and buttons one shared style.
 */
package net.zendalor.iptv.dev.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import net.zendalor.iptv.dev.lineup.LineupChannelDifference
import net.zendalor.iptv.dev.lineup.LineupReview
import net.zendalor.iptv.dev.lineup.LineupReviewToken
import net.zendalor.iptv.dev.lineup.LineupSyncKind
import net.zendalor.iptv.dev.lineup.LineupSyncStatus

/**
 * Builds one column's text for a channel. For example, position 3, number 12 and snap 5 give "#12
 * · Snap 5". Position 3 with no number and no snap, with showSnap set, gives "Saved order 3 · No
 * Snap". A null position always gives "Not in lineup", whatever the other values are.
 */
internal fun reviewPosition(
    position: Int?,
    number: Int?,
    snap: Int?,
    showSnap: Boolean,
    showSavedOrder: Boolean
): String {
    if (position == null) return "Not in lineup"
    return buildString {
        append(number?.let { "#$it" } ?: "Saved order $position")
        // The elvis branch runs only when snap is null, since append never returns null. "No Snap"
        // is then written only when the caller says snaps differ, so the other column's snap value
        // has a visible counterpart.
        snap?.let { append(" · Snap $it") } ?: if (showSnap) append(" · No Snap") else Unit
        // The second line is added only when a number took the first slot; otherwise the saved
        // order is already the first text.
        if (showSavedOrder && number != null) append("\nSaved order $position")
    }
}

@Composable
fun LineupConflictReview(
    serviceName: String,
    accountLineup: String?,
    review: LineupReview?,
    status: LineupSyncStatus?,
    busy: Boolean,
    notice: String?,
    onBack: () -> Unit,
    onResolve: (ReviewSource, LineupReviewToken) -> Unit
) {
    // approval is the choice waiting for confirmation. changed marks that a pending choice was
    // dropped because the review was replaced.
    var approval by remember { mutableStateOf<ReviewApproval?>(null) }
    var changed by remember { mutableStateOf(false) }
    // A non-null backed value means the confirmation step is showing. A null value means the
    // difference list, or the status text when there is no review.
    val backed = approval?.forCurrent(review?.token)
    val backFocus = remember { FocusRequester() }
    val accountFocus = remember { FocusRequester() }
    // Back first leaves the confirmation step and returns to the list. It closes the screen only
    // when no confirmation is showing.
    BackHandler { if (backed == null) onBack() else approval = null }
    // A pending approval no longer matching the current review is dropped.
    LaunchedEffect(review?.token, backed?.source) {
        // When a stale approval is cleared, the changed flag is set only if a new review exists,
        // so the warning below has something to point at. Focus then returns to the back button
        // after every review or step change.
        if (approval != null && backed == null) { approval = null; changed = review != null }
        backFocus.requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AxisColors.background)
            .padding(16.dp)
            .tvPanel()
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("$serviceName lineup", color = AxisColors.textPrimary, fontSize = 30.sp, fontFamily = axisDisplayFontFamily, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2, modifier = Modifier.weight(1f))
            // The label tracks the same three states as the back key: the confirmation step, an
            // open review, or plain status.
            ReviewButton(
                if (backed != null) "Back to changes" else if (review != null) "Review later" else "Back",
                Modifier.focusRequester(backFocus)
            ) { if (backed != null) approval = null else onBack() }
        }
        accountLineup?.let { ReviewText("Account lineup · $it") }
        if (busy) ReviewText("Saving your choice…")
        notice?.let { ReviewText(it, color = AxisColors.warning) }
        // This warning shows only when no save is running and no other notice is shown, so at most
        // one warning line appears.
        if (changed && review != null && !busy && notice == null) ReviewText("The lineup changed again. Review the updated differences.", color = AxisColors.warning)
        if (review == null) {
            ReviewText(when (status?.kind) {
                null -> "Checking your lineup…"
                LineupSyncKind.SYNCED -> "Your TV and account lineups are in sync."
                LineupSyncKind.UNBOUND -> "This TV service has no linked lineup."
                else -> lineupMenuStatus(status)
            })
        } else if (backed != null) {
            ReviewText(backed.source.consequence)
            // Both flags are cleared before onResolve. The token passed is the one captured when
            // the choice was made, not a newer one.
            ReviewButton(backed.source.confirmation, enabled = !busy) { approval = null; changed = false; onResolve(backed.source, backed.token) }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().weight(1f)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(2.3f)) {
                    ReviewText(if (review.changes.size == 1) "1 channel differs" else "${review.changes.size} channels differ")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
                        ReviewText("Channel", color = AxisColors.blueSoft, modifier = Modifier.weight(1.55f))
                        ReviewText("This TV", color = AxisColors.blueSoft, modifier = Modifier.weight(1f))
                        ReviewText("Saved to your account", color = AxisColors.blueSoft, modifier = Modifier.weight(1f))
                    }
                    val listState = rememberLazyListState()
                    // Every new review token scrolls the list back to the first difference.
                    LaunchedEffect(review.token) { listState.scrollToItem(0) }
                    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // Rows are keyed by their difference key. While busy the account button is
                        // disabled, so pressing right from a row goes to the back button instead.
                        items(review.changes, key = { it.key }) { DifferenceRow(it, if (busy) backFocus else accountFocus) }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    ReviewText("Choose a lineup", color = AxisColors.textPrimary, bold = true)
                    ReviewSource.entries.forEach {
                        // Only the ACCOUNT button carries accountFocus, so pressing right from any
                        // difference row lands on it.
                        ReviewButton(it.action, modifier = (if (it == ReviewSource.ACCOUNT) Modifier.focusRequester(accountFocus) else Modifier).fillMaxWidth(), enabled = !busy) {
                            // The current review token is captured with the choice, so a later
                            // review replacing it makes this approval stale.
                            changed = false; approval = ReviewApproval(it, review.token)
                        }
                        ReviewText(it.consequence)
                    }
                }
            }
        }
    }
}
@Composable
internal fun DifferenceRow(value: LineupChannelDifference, switchToAccount: FocusRequester) {
    val snapChanged = value.tvSnap != value.accountSnap
    // This is true when the channel keeps the same number on both sides but sits at a different
    // saved position. For example, TV position 4 and account position 9, both number 7, show "#7"
    // with "Saved order 4" and "Saved order 9" below.
    val savedOrderOnly = value.tvPosition != null && value.accountPosition != null && value.tvPosition != value.accountPosition && value.tvNumber == value.accountNumber
    val tvText = reviewPosition(value.tvPosition, value.tvNumber, value.tvSnap, snapChanged, savedOrderOnly)
    val accountText = reviewPosition(value.accountPosition, value.accountNumber, value.accountSnap, snapChanged, savedOrderOnly)
    var focused by remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties { right = switchToAccount }
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .background(if (focused) AxisColors.surfaceFocused else AxisColors.surface, RoundedCornerShape(6.dp))
            .clearAndSetSemantics { contentDescription = "${value.name}. This TV, $tvText. Saved to your account, $accountText." }
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        ReviewText(value.name, modifier = Modifier.weight(1.55f), color = AxisColors.textPrimary, bold = true)
        ReviewText(tvText, modifier = Modifier.weight(1f))
        ReviewText(accountText, modifier = Modifier.weight(1f))
    }
}

/**
 * This is the shared body text for the screen: 16sp with 20sp line height, secondary color by
 * default, bold on request.
 */
@Composable
fun ReviewText(value: String, modifier: Modifier = Modifier, color: Color = AxisColors.textSecondary, bold: Boolean = false) =
    Text(value, modifier, color, fontSize = 16.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, fontFamily = axisBodyFontFamily, lineHeight = 20.sp)

@Composable
fun ReviewButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) = Button(onClick, modifier, enabled = enabled, colors = ButtonDefaults.colors(AxisColors.surfaceRaised, AxisColors.textPrimary, AxisColors.electricBlue, AxisColors.background)) {
    Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
}

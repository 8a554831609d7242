/*
 * Builds a TV screen for reconciling this TV's category visibility, order and sort mode with the
 * copy saved in the account. With no pending review, the screen shows a status line from
 * categorySyncMessage and a refresh button. With a review, it offers two choices, asks for
 * confirmation through the confirmAccount step, and then calls onChoose with the review and
 * whether the account side wins. The comparison list comes from categoryDifferences, which formats
 * each side of a row with categoryState.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.lineup.CategoryReview
import net.zendalor.iptv.dev.lineup.CategorySyncStatus
import net.zendalor.iptv.dev.lineup.LineupSyncKind

/**
 * Branch order matters: a pending review or waitingForCustomization overrides any kind, so a
 * status with a review and kind SYNCED still asks for review. Kinds not listed fall to the
 * saved-on-this-TV message.
 */
fun CategorySyncStatus?.categorySyncMessage(): String = when {
    this == null -> "Checking category settings…"
    review != null -> "Review category settings before syncing."
    waitingForCustomization -> "Using provider defaults. Your first category change will sync."
    kind == LineupSyncKind.SYNCED -> "Hidden categories and category order are synced."
    kind == LineupSyncKind.PENDING -> "Category changes are waiting to sync."
    kind == LineupSyncKind.AUTH_REQUIRED -> "Reconnect your Covia account to sync categories."
    kind == LineupSyncKind.UNBOUND -> "Link this TV service to sync categories."
    else -> "Category sync is unavailable. Your settings are saved on this TV."
}

/**
 * Used only for the "Sort order" row when the two sides use different sort modes.
 */
private fun displayName(mode: CategorySortMode) = when (mode) {
    CategorySortMode.PROVIDER -> "Provider order"
    CategorySortMode.ALPHABETICAL -> "A–Z"
    CategorySortMode.CUSTOM -> "Custom order"
}

internal fun categoryDifferences(
    local: CategoryPersonalization,
    shared: CategoryPersonalization,
): List<CategoryDifference> {
    // Ranks are 1-based, so a customOrder of [News, Sports] maps News to 1 and Sports to 2. If a
    // name repeats, associate keeps its last position.
    val localRanks = local.customOrder.withIndex().associate { it.value to it.index + 1 }
    val sharedRanks = shared.customOrder.withIndex().associate { it.value to it.index + 1 }
    // Set plus an iterable stays a set, so each name appears once. Names keep first-seen order:
    // local custom order, then account-only ordered names, then hidden names alphabetically.
    val names =
        localRanks.keys + sharedRanks.keys + local.hiddenCategories.sorted() + shared.hiddenCategories.sorted()
    val rows = mutableListOf<CategoryDifference>()
    // When the sort modes differ, the sort-mode row is always the first row.
    if (local.sortMode != shared.sortMode) {
        rows += CategoryDifference(
            "Sort order",
            displayName(local.sortMode),
            displayName(shared.sortMode),
        )
    }
    // A category gets a row only when its formatted state differs between the sides. For example,
    // hidden locally at rank 2 against visible and unranked in the account compares "Hidden ·
    // saved #2" with "Visible". Identical settings yield an empty list.
    names.forEach { name ->
        val current = categoryState(name in local.hiddenCategories, localRanks[name])
        val account = categoryState(name in shared.hiddenCategories, sharedRanks[name])
        if (current != account) rows += CategoryDifference(name, current, account)
    }
    return rows
}

/**
 * The rank is omitted when the category is not in that side's custom order.
 */
private fun categoryState(hidden: Boolean, rank: Int?): String {
    val visibility = if (hidden) "Hidden" else "Visible"
    return if (rank == null) visibility else "$visibility · saved #$rank"
}

@Composable
fun CategorySyncSettings(
    service: String,
    status: CategorySyncStatus?,
    busy: Boolean,
    notice: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onChoose: (CategoryReview, Boolean) -> Unit,
) {
    val review = status?.review
    // null means choosing, true means apply the account settings, and false means save this TV's
    // settings. Keying on review resets the step whenever a new review arrives.
    var confirmAccount by remember(review) { mutableStateOf<Boolean?>(null) }
    // This read-only copy lets the Boolean branches and lambdas below use a non-null value.
    val confirming = confirmAccount
    val initialFocus = remember { FocusRequester() }
    // Back leaves the confirmation step first, then the screen.
    BackHandler { if (confirming != null) confirmAccount = null else onBack() }
    // Focus returns to the Back button whenever the review or step changes, so D-pad focus never
    // stays on a button that was just removed.
    LaunchedEffect(review, confirmAccount) { initialFocus.requestFocus() }
    Column(
        Modifier.fillMaxSize().background(AxisColors.background).padding(horizontal = 38.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            ReviewText("$service categories", Modifier.weight(1f), AxisColors.textPrimary, bold = true)
            ReviewButton(
                if (confirming != null) "Back to changes" else "Back",
                Modifier.focusRequester(initialFocus),
            ) {
                if (confirming != null) confirmAccount = null else onBack()
            }
        }
        if (notice != null) ReviewText(notice, color = AxisColors.warning)
        // categorySyncMessage accepts a null status, so this path also covers the initial check.
        if (review == null) {
            ReviewText(status.categorySyncMessage())
            ReviewButton("Check category settings", enabled = !busy, onClick = onRefresh)
        } else if (confirming != null) {
            ReviewText(
                if (confirming) "Replace this TV’s category visibility and order with the account settings."
                else "Save this TV’s category visibility and order for your other linked TVs.",
            )
            ReviewButton(
                if (confirming) "Apply to this TV" else "Save to account",
                enabled = !busy,
            ) {
                // The step is cleared before the callback, so the choice screen shows again if the
                // same review remains afterwards.
                confirmAccount = null
                onChoose(review, confirming)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Taking the account side is only offered when the account has saved settings.
                // Otherwise the third column shows provider defaults.
                if (review.accountExists) {
                    ReviewButton("Use account settings", enabled = !busy) { confirmAccount = true }
                }
                ReviewButton("Use this TV’s settings", enabled = !busy) { confirmAccount = false }
            }
            if (!review.accountExists) {
                ReviewText("This service has no saved category settings in your account yet.")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ReviewText("Category", Modifier.weight(1.5f))
                ReviewText("This TV", Modifier.weight(1f))
                ReviewText(if (review.accountExists) "Account" else "Provider defaults", Modifier.weight(1f))
            }
            // Recomputed only when the review object changes, not on focus or confirmation
            // recompositions.
            val differences = remember(review) { categoryDifferences(review.local, review.account) }
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(differences) { difference ->
                    var focused by remember { mutableStateOf(false) }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .onFocusChanged { focused = it.isFocused }
                            .focusable()
                            .background(if (focused) AxisColors.surfaceFocused else AxisColors.surface)
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ReviewText(difference.name, Modifier.weight(1.5f), AxisColors.textPrimary)
                        ReviewText(difference.local, Modifier.weight(1f))
                        ReviewText(difference.shared, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

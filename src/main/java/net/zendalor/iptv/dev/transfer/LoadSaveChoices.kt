/*
 * Fetches the save choices for view and stores them in review. It then switches page to SELECT, so
 * that page opens with review already set.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun loadSaveChoices(
    actions: ProviderTransferActions,
    view: ProviderTransferOverview,
    review: MutableState<ProviderSaveReview?>,
    page: MutableState<SetupPage>,
) {
    review.value = actions.choices(view)
    page.value = SetupPage.SELECT
}

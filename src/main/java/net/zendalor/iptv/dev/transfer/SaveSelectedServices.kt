/*
 * Saves the approved services for the overview's owner, then returns setup to the account page
 * with a confirmation message.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun saveSelectedServices(
    actions: ProviderTransferActions,
    view: ProviderTransferOverview,
    approval: ProviderSaveConsent,
    current: MutableState<ProviderTransferOverview?>,
    consent: MutableState<ProviderSaveConsent?>,
    review: MutableState<ProviderSaveReview?>,
    page: MutableState<SetupPage>,
    message: MutableState<String?>
) {
    val owner = view.owner
    // If save throws, none of the states below change, so consent and review stay pending.
    val status = actions.save(owner, approval)
    current.value = view.copy(status = status)
    consent.value = null
    review.value = null
    page.value = SetupPage.ACCOUNT
    message.value = "The selected TV services were saved to your account."
}

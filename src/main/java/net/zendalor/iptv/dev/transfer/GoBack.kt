/*
 * One back step of the setup flow, shared by the screen and the GoBackAction wrappers: the consent
 * page returns to the selection, the other sub-pages to the account page, and the account page
 * leaves through onRestored once something was restored here, otherwise through onBack.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal fun goBack(
    onRestored: () -> Unit,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    checkingStatus: MutableState<Boolean>,
    page: MutableState<SetupPage>,
    consent: MutableState<ProviderSaveConsent?>,
    removing: MutableState<ProviderTransferOverview?>,
    review: MutableState<ProviderSaveReview?>,
    restored: MutableState<VerifiedProviderRestore?>,
) {
    // Back is ignored while an action runs, except during the status check.
    if (busy.value && !checkingStatus.value) return
    when (page.value) {
        SetupPage.CONSENT -> {
            consent.value = null; page.value = SetupPage.SELECT
        }
        SetupPage.SELECT, SetupPage.RESTORE, SetupPage.REMOVE -> {
            review.value = null; removing.value = null; page.value = SetupPage.ACCOUNT
        }
        SetupPage.ACCOUNT -> if (restored.value != null) onRestored() else onBack()
    }
}

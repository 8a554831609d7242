/*
 * Packages goBack's arguments into an object that is itself a () -> Unit. Calling that object runs
 * goBack with the captured callbacks and state holders, passed by name.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

/**
 * The fields are read-only references, and the state objects they point to stay shared with the
 * caller who built this object.
 */
private class GoBackAction12(
    private val onRestored: () -> Unit,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val checkingStatus: MutableState<Boolean>,
    private val page: MutableState<SetupPage>,
    private val consent: MutableState<ProviderSaveConsent?>,
    private val removing: MutableState<ProviderTransferOverview?>,
    private val review: MutableState<ProviderSaveReview?>,
    private val restored: MutableState<VerifiedProviderRestore?>,
) : () -> Unit {
    /**
     * Has no logic of its own, so the behaviour is entirely goBack's.
     */
    override fun invoke() {
        goBack(
            onRestored = onRestored,
            onBack = onBack,
            busy = busy,
            checkingStatus = checkingStatus,
            page = page,
            consent = consent,
            removing = removing,
            review = review,
            restored = restored,
        )
    }
}

/*
 * Wraps a back action as a no-argument function object that can be handed to anything expecting ()
 * -> Unit. Each call passes the same two callbacks and seven state holders to goBack.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

/**
 * The state holders are shared references, so any value goBack writes lands in the caller's state
 * and not in a copy.
 */
private class GoBackAction1(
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
     * Every argument is passed by name and unchanged, and nothing runs before or after the call.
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

/*
 * Holds two callbacks and seven state holders so that a back step can be stored and passed around
 * as a plain () -> Unit, whose invocation forwards them all unchanged to goBack.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

/**
 * Each MutableState is kept by reference, so whatever goBack writes through .value is seen by
 * everyone holding the same state object.
 */
private class GoBackAction10(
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
     * Runs goBack again with the captured arguments on every call; nothing is cached between
     * calls.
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

/*
 * Wraps back navigation as a no-argument function object that captures the same callbacks and
 * screen states and hands them to goBack on every call.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal class GoBackActionB(
    private val onRestored: () -> Unit,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val checkingStatus: MutableState<Boolean>,
    private val page: MutableState<SetupPage>,
    private val consent: MutableState<ProviderSaveConsent?>,
    private val removing: MutableState<ProviderTransferOverview?>,
    private val review: MutableState<ProviderSaveReview?>,
    private val restored: MutableState<VerifiedProviderRestore?>
) : () -> Unit {
    /**
     * Arguments follow constructor order; two Boolean states and two callbacks share types, so a
     * mix-up would still compile unnoticed.
     */
    override fun invoke() = goBack(
        onRestored,
        onBack,
        busy,
        checkingStatus,
        page,
        consent,
        removing,
        review,
        restored
    )
}

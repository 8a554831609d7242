/*
 * Turns back navigation into a () -> Unit object, so it can be passed wherever a callback is
 * expected, holding two callbacks and seven shared screen states.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal class GoBackAction(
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
     * Order matters: busy and checkingStatus share one type, as do onRestored and onBack, so a
     * swapped pair would still compile.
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

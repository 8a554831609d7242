/*
 * Packages back navigation as an invokable () -> Unit that keeps two callbacks and seven shared
 * states until a caller triggers it.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal class GoBackActionC(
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
     * Each invocation passes everything straight to goBack; because busy and checkingStatus have
     * the same type, keeping their order matters.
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

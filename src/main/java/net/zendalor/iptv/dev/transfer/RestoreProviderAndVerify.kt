/*
 * Stores the result of actions.restore in restored before calling onVerified. If restore throws,
 * neither the store nor the callback happens.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun restoreProviderAndVerify(
    actions: ProviderTransferActions,
    view: ProviderTransferOverview,
    onVerified: () -> Unit,
    restored: MutableState<VerifiedProviderRestore?>,
) {
    restored.value = actions.restore(view)
    onVerified()
}

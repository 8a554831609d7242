/*
 * Repeats the status check by passing the same actions, flags and overview holder straight to
 * checkStatus.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

private suspend fun checkProviderStatusAgain(
    actions: ProviderTransferActions,
    checkingStatus: MutableState<Boolean>,
    current: MutableState<ProviderTransferOverview?>,
    checked: MutableState<Boolean>,
) {
    // Each call runs checkStatus afresh, and nothing from an earlier check is reused here.
    checkStatus(
        actions = actions,
        checkingStatus = checkingStatus,
        current = current,
        checked = checked,
    )
}

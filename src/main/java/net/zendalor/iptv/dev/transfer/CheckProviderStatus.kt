/*
 * Suspends while checkStatus runs with the same actions and state holders, which are passed by
 * name.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

private suspend fun checkProviderStatus(
    actions: ProviderTransferActions,
    checkingStatus: MutableState<Boolean>,
    current: MutableState<ProviderTransferOverview?>,
    checked: MutableState<Boolean>,
) {
    // This call does all the work, and the function adds no other steps.
    checkStatus(
        actions = actions,
        checkingStatus = checkingStatus,
        current = current,
        checked = checked,
    )
}

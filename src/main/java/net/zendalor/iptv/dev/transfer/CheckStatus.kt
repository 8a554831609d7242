/*
 * Fetches the account copy's overview into current. checked becomes true only after an overview
 * arrives; checkingStatus is cleared however the call ends.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun checkStatus(
    actions: ProviderTransferActions,
    checkingStatus: MutableState<Boolean>,
    current: MutableState<ProviderTransferOverview?>,
    checked: MutableState<Boolean>,
) {
    checkingStatus.value = true
    try {
        current.value = actions.overview(); checked.value = true
    } finally {
        checkingStatus.value = false
    }
}

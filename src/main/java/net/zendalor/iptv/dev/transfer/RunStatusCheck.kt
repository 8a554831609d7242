/*
 * Suspending entry point that hands the actions and its three shared states, in order, to
 * checkStatus.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun runStatusCheck(
    actions: ProviderTransferActions,
    checkingStatus: MutableState<Boolean>,
    current: MutableState<ProviderTransferOverview?>,
    checked: MutableState<Boolean>
) = checkStatus(actions, checkingStatus, current, checked)

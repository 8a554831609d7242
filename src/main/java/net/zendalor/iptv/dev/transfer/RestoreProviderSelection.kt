/*
 * Runs the restore for an overview and stores its result in the shared restored state.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun restoreProviderSelection(
    actions: ProviderTransferActions,
    overview: ProviderTransferOverview,
    restored: MutableState<VerifiedProviderRestore?>
) {
    restored.value = actions.restore(overview)
}

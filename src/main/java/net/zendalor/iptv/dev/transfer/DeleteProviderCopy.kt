/*
 * Deletes an account copy through actions, then updates the screen state in a fixed order.
 */
package net.zendalor.iptv.dev.transfer

import androidx.compose.runtime.MutableState

internal suspend fun deleteProviderCopy(
    actions: ProviderTransferActions,
    deletion: ProviderTransferOverview,
    current: MutableState<ProviderTransferOverview?>,
    removing: MutableState<ProviderTransferOverview?>,
    page: MutableState<SetupPage>,
    message: MutableState<String?>,
) {
    val status = actions.delete(deletion)
    // The copy keeps every other field of deletion and replaces only status with the value delete
    // returned.
    current.value = deletion.copy(status = status)
    // Clears the pending removal, sends the user back to the ACCOUNT page and sets a confirmation
    // message.
    removing.value = null
    page.value = SetupPage.ACCOUNT
    message.value = "Your account copy was removed."
}

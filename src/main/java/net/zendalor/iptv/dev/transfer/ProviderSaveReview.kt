/*
 * Keeps an immutable pick of provider options; toggle returns copies and consent turns a non-empty
 * pick into a ProviderSaveConsent.
 */
package net.zendalor.iptv.dev.transfer

import java.util.UUID

/** Provider choices offered for saving, and the ids picked so far. */
data class ProviderSaveReview(
    val available: TransferStatus,
    val options: List<TransferServiceOption>,
    val selected: Set<String> = emptySet(),
) {
    /**
     * Removing a picked id is always allowed; adding needs the id among options and fewer than 12
     * picked.
     */
    fun canToggle(id: String): Boolean =
        options.any { it.id == id } &&
            (id in selected || selected.size < MAX_TRANSFER_SERVICES)

    fun toggle(id: String): ProviderSaveReview {
        require(canToggle(id))
        return copy(selected = if (id in selected) selected - id else selected + id)
    }

    fun consent(): ProviderSaveConsent {
        require(selected.isNotEmpty())
        return ProviderSaveConsent(available, options.filter { it.id in selected }, UUID.randomUUID().toString())
    }
}

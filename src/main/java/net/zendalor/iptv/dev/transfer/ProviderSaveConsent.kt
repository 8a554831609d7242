/*
 * Bundles a prior transfer status, included service options and transfer id.
 */
package net.zendalor.iptv.dev.transfer

data class ProviderSaveConsent(
    val previous: TransferStatus,
    val included: List<TransferServiceOption>,
    val transferId: String,
)

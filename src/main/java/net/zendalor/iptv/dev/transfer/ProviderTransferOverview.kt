/*
 * Owner snapshot, transfer status and email, with toString hiding all three.
 */
package net.zendalor.iptv.dev.transfer

data class ProviderTransferOverview(
    val owner: ProviderTransferOwner,
    val status: TransferStatus,
    val accountEmail: String,
) {
    override fun toString(): String = "ProviderTransferOverview(redacted)"
}

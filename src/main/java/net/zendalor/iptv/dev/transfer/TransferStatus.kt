/*
 * Snapshot of one transfer: its revision, an optional id, and its state.
 */
package net.zendalor.iptv.dev.transfer

data class TransferStatus(
    val revision: Long,
    val transferId: String?,
    val state: TransferState
)

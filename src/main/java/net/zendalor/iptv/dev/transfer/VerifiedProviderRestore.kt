/*
 * Wraps a transfer status known to be restorable and checks whether a later status still refers to
 * that same transfer. The init block throws IllegalArgumentException unless the state is
 * AVAILABLE, the id is non-blank and services is positive.
 */
package net.zendalor.iptv.dev.transfer

data class VerifiedProviderRestore(val version: TransferStatus, val services: Int) {
    init {
        require(
            version.state == TransferState.AVAILABLE &&
                !version.transferId.isNullOrBlank() &&
                services > 0
        )
    }

    /**
     * Returns true only when the current status exists, is not NONE, and matches both revision and
     * id; null returns false.
     */
    fun canDelete(current: TransferStatus?): Boolean =
        current != null &&
            current.state != TransferState.NONE &&
            current.revision == version.revision &&
            current.transferId == version.transferId
}

/*
 * Carries a TransferFailure and uses its name as the message.
 */
package net.zendalor.iptv.dev.transfer

class ProviderTransferException(val failure: TransferFailure) : Exception(failure.name)

/*
 * Status values a provider transfer can be in.
 */
package net.zendalor.iptv.dev.transfer

enum class TransferState { NONE, AVAILABLE, PENDING }

/*
 * Kinds of failure a provider transfer can be reported with.
 */
package net.zendalor.iptv.dev.transfer

enum class TransferFailure {
    AUTH,
    CONFLICT,
    UNAVAILABLE,
    INVALID
}

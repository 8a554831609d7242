/*
 * IllegalStateException with a fixed message that carries no session details.
 */
package net.zendalor.iptv.dev.account

internal class AccountSessionUnavailableException : IllegalStateException(
    "Account session unavailable"
)

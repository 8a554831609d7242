/*
 * The one action the account pane offers at a time: check the status until it is known, then
 * connect when signed out or disconnect when signed in.
 */
package net.zendalor.iptv.dev.account

internal enum class AccountPaneAction(val label: String) {
    CHECK("Check account"),
    CONNECT("Connect account"),
    DISCONNECT("Disconnect account");

    companion object {
        fun available(statusKnown: Boolean, connected: Boolean): AccountPaneAction = when {
            !statusKnown -> CHECK
            connected -> DISCONNECT
            else -> CONNECT
        }
    }
}

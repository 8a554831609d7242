/*
 * The caption and text shown for a signed-in account's email, with surrounding blanks removed.
 */
package net.zendalor.iptv.dev.account

internal class AccountIdentityDisplay(val label: String, val value: String) {
    companion object {
        fun fromEmail(email: String) = AccountIdentityDisplay("SIGNED IN AS", email.trim())
    }
}

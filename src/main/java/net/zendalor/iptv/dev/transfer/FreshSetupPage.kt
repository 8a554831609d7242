/*
 * Names the three pages a fresh setup can show.
 */
package net.zendalor.iptv.dev.transfer

enum class FreshSetupPage {
    CHOICE, LOCAL, RESTORE,
}

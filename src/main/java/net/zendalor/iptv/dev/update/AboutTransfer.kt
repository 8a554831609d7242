/*
 * Lists the four update actions, each with its on-screen label.
 */
package net.zendalor.iptv.dev.update

internal enum class AboutTransfer(val label: String) {
    DOWNLOAD("Download update"),
    CANCEL("Cancel download"),
    INSTALL("Install update"),
    WAIT("Checking for updates…"),
}

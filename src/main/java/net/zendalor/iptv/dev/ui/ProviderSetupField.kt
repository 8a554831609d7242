/*
 * Names the three provider setup inputs: server, username and password.
 */
package net.zendalor.iptv.dev.ui

private enum class ProviderSetupField {
    SERVER,
    USERNAME,
    PASSWORD,
}

/*
 * Names the three provider setup inputs: server, username and password.
 */
package net.zendalor.iptv.dev.ui

internal enum class ProviderSetupField {
    SERVER,
    USERNAME,
    PASSWORD,
}

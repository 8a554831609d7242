/*
 * Names four fields: name, server, username and password.
 */
package net.zendalor.iptv.dev.ui

internal enum class EditTvServiceField {
    NAME,
    SERVER,
    USERNAME,
    PASSWORD,
}

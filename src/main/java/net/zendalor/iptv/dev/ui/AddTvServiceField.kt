/*
 * File-private enum listing the four fields of a TV service.
 */
package net.zendalor.iptv.dev.ui

internal enum class AddTvServiceField {
    NAME,
    SERVER,
    USERNAME,
    PASSWORD
}

/*
 * The kinds of search result, each with the label shown for it.
 */
package net.zendalor.iptv.dev.ui

enum class AxisSearchKind(val label: String) {
    CHANNEL("CHANNEL"),
    ON_NOW("ON NOW"),
    UPCOMING("UPCOMING"),
}

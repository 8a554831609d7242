package net.zendalor.iptv.dev.ui

internal enum class AxisSearchKind(val label: String) {
    CHANNEL("CHANNEL"),
    ON_NOW("ON NOW"),
    UPCOMING("UPCOMING"),
}

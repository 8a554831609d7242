/*
 * Lists the three top-level screens: live TV, guide and multi-view.
 */
package net.zendalor.iptv.dev.ui

internal enum class AxisScreen {
    LIVE_TV,
    GUIDE,
    MULTI_VIEW,
}

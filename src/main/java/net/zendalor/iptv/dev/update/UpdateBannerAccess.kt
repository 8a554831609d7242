/*
 * Says whether the update banner is visible and how to open it; by default it is hidden and
 * opening does nothing.
 */
package net.zendalor.iptv.dev.update

class UpdateBannerAccess(
    val visible: Boolean = false,
    val open: (fromPlayback: Boolean, returnFocus: () -> Unit) -> Unit = { _, _ -> },
)

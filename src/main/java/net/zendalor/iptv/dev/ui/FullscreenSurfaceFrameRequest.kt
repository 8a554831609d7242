/*
 * Makes the redraw decision at most once, on the first layout where every condition holds.
 */
package net.zendalor.iptv.dev.ui

/**
 * One-shot check: once the surface is attached, laid out and owned by the
 * current session, requests a frame only if the surface is not yet valid.
 * The action is injected by the caller.
 */
class FullscreenSurfaceFrameRequest {
    private var retired = false
    private var resolved = false

    fun onLayout(
        attached: Boolean,
        width: Int,
        height: Int,
        surfaceValid: Boolean,
        ownsPlayer: Boolean,
        sessionCurrent: Boolean,
        requestFrame: () -> Unit,
    ) {
        if (retired || resolved || !attached || width <= 0 || height <= 0 || !ownsPlayer || !sessionCurrent) return
        // Marked resolved even when the surface is already valid, so no later layout can request a
        // frame.
        resolved = true
        if (!surfaceValid) requestFrame()
    }

    fun retire() {
        retired = true
    }
}

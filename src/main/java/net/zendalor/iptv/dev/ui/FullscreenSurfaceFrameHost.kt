/*
 * On API 34 only, tracks one PlayerView and asks for a redraw when its video surface is ready.
 * attach binds the first view and adds layout and attach listeners. Both listeners, and each
 * attach call, go through requestIfReady. requestIfReady gathers the view's state and hands it to
 * a one-shot FullscreenSurfaceFrameRequest. release retires the host for good and removes the
 * listeners.
 */
package net.zendalor.iptv.dev.ui

import android.os.Build
import android.view.SurfaceView
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/** Watches a PlayerView on API 34; the request below decides when to ask for a frame. */
class FullscreenSurfaceFrameHost(
    private val expectedPlayer: Player,
    private val isCurrentSession: () -> Boolean,
) {
    private val frameRequest = FullscreenSurfaceFrameRequest()
    private var host: PlayerView? = null
    private var retired = false
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> requestIfReady() }
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = requestIfReady()
        override fun onViewDetachedFromWindow(view: View) = Unit
    }

    fun attach(view: PlayerView) {
        // Other views are ignored once a host is bound, and so are all calls after release.
        if (retired || Build.VERSION.SDK_INT != 34 || (host != null && host !== view)) return
        if (host == null) {
            host = view
            view.addOnLayoutChangeListener(layoutListener)
            view.addOnAttachStateChangeListener(attachListener)
        }
        requestIfReady()
    }

    fun release(expectedView: PlayerView? = null) {
        // With expectedView given, release only acts when that view is the bound host.
        if (expectedView != null && host !== expectedView || retired) return
        retired = true
        frameRequest.retire()
        host?.let {
            it.removeOnLayoutChangeListener(layoutListener)
            it.removeOnAttachStateChangeListener(attachListener)
        }
        host = null
    }

    private fun requestIfReady() {
        if (retired) return
        val activeHost = host ?: return
        // Nothing happens unless the player's video surface is a SurfaceView.
        val surface = activeHost.videoSurfaceView as? SurfaceView ?: return
        frameRequest.onLayout(
            attached = activeHost.isAttachedToWindow && surface.isAttachedToWindow &&
                activeHost.windowVisibility == View.VISIBLE && activeHost.isShown,
            width = surface.width,
            height = surface.height,
            surfaceValid = surface.holder.surface.isValid,
            ownsPlayer = activeHost.player === expectedPlayer,
            sessionCurrent = isCurrentSession(),
        ) { activeHost.rootView.postInvalidateOnAnimation() }
    }
}

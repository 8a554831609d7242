/*
 * Wraps a window callback so key events reach an interceptor first, while every other callback
 * method goes straight to the wrapped one.
 */
package net.zendalor.iptv.dev.ui

import android.view.KeyEvent
import android.view.Window

internal class HoldBackWindowCallback(
    private val original: Window.Callback,
    intercept: (KeyEvent) -> Boolean,
) : Window.Callback by original {
    private var onKey: ((KeyEvent) -> Boolean)? = intercept

    /**
     * A true from the interceptor consumes the key; false, or a detached interceptor, passes it
     * on.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        onKey?.invoke(event) == true || original.dispatchKeyEvent(event)

    fun detach() {
        onKey = null
    }
}

/*
 * Tracks whether the update banner is being used, keeps the callback that returns focus, and
 * filters confirm events left over from the opening press. Open it with enter or enterIfAvailable,
 * and leave it with dismiss, later or foregroundLost.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class UpdateBannerNavigation internal constructor(
    private val postpone: () -> Unit = {},
) {
    // Compose state, so readers recompose when the banner opens or closes.
    var interacting by mutableStateOf(false)
        private set
    private var returnFocus: (() -> Unit)? = null
    private var pendingConfirmUp = false

    fun enter(consumeConfirmUp: Boolean, restore: () -> Unit) {
        this.returnFocus = restore
        interacting = true
        pendingConfirmUp = consumeConfirmUp
    }

    // Swallows the confirm key events left over from the press that opened the banner.
    fun consumeConfirmRelease(confirm: Boolean, up: Boolean): Boolean {
        if (!pendingConfirmUp || !confirm) return false
        // Down and repeat events are swallowed too; only the up ends the filtering.
        if (up) pendingConfirmUp = false
        return true
    }

    fun canInteract(resumed: Boolean, available: Boolean = true): Boolean {
        return interacting && resumed && available
    }

    fun enterIfAvailable(
        available: Boolean,
        resumed: Boolean,
        consumeConfirmUp: Boolean,
        restore: () -> Unit,
    ): Boolean {
        if (!available || !resumed) return false
        enter(consumeConfirmUp, restore)
        return true
    }

    fun foregroundLost() {
        dismiss(restoreFocus = false)
    }

    fun later() {
        // When the banner is closed it does nothing, and postpone is not called.
        if (!interacting) return
        postpone()
        dismiss()
    }

    fun dismiss(restoreFocus: Boolean = true) {
        pendingConfirmUp = false
        interacting = false
        // Taken and cleared first, so it runs at most once per enter; foregroundLost drops it
        // without running it.
        val restore = returnFocus
        returnFocus = null
        if (restoreFocus) restore?.invoke()
    }
}

/*
 * Gives the multi-view playback code tracing call points whose bodies do nothing. Calling any of
 * them has no side effects.
 */
package net.zendalor.iptv.dev.ui

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/** No-op tracing hooks for multi-view playback. */
internal object MultiViewTrace {
    fun event(name: String, vararg fields: Pair<String, Any?>) {
    }

    /**
     * Always returns 0, whatever value is passed.
     */
    fun identity(value: Any?): Int = 0

    fun host(name: String, role: Int, view: PlayerView, lease: Any, expected: Player, accepted: Boolean? = null) {
    }

    fun created(role: Int, view: PlayerView, lease: Any, expected: Player) {
    }

    fun released(role: Int, view: PlayerView, lease: Any, expected: Player) {
    }

    fun bindingWrite(view: PlayerView, next: Player?, phase: Int) {
    }
}

/*
 * Pairs players with views one-to-one by object identity and hands out Binding leases, each
 * holding at most one pair. When a binding claims a view or player held elsewhere, the previous
 * holder is retired and its old pair is cleared from the view before the new player is written.
 * Retired bindings cannot attach again, and no binding can attach after close.
 */
package net.zendalor.iptv.dev.ui

import java.util.IdentityHashMap

internal class PlayerViewBindings<P : Any, V : Any>(
    private val readPlayer: (V) -> P?,
    private val writePlayer: (V, P?) -> Unit,
) {
    private data class Attachment<P : Any, V : Any>(val player: P, val view: V)

    internal inner class Binding internal constructor() {
        private var view: V? = null
        private var player: P? = null
        private var retired = false

        fun attach(view: V, player: P): Boolean {
            if (closed || retired) return false
            if (owns(view, player) && readPlayer(view) === player) return true

            // Maps change before any view is written. Example: A holds (v1, p1) and this binding
            // attaches (v1, p2); A is retired, this binding takes v1 and p2, and detach clears p1
            // from v1.
            val attachments = buildList {
                // This binding's own previous pair is dropped without retiring the binding.
                unlink(terminal = false)?.let(::add)
                byView[view]?.unlink(terminal = true)?.let(::add)
                byPlayer[player]?.unlink(terminal = true)?.let(::add)
                this@Binding.view = view
                this@Binding.player = player
                byView[view] = this@Binding
                byPlayer[player] = this@Binding
            }
            try {
                attachments.forEach(::detach)
                // Ownership is checked again after the detach writes and again after this
                // binding's own write.
                if (!owns(view, player)) return false
                if (readPlayer(view) !== player) writePlayer(view, player)
                return owns(view, player) && readPlayer(view) === player
            } catch (failure: Throwable) {
                // A pair that is still owned is released so no half-attached state remains, and a
                // release failure is added as suppressed to the original.
                if (owns(view, player)) {
                    try {
                        release(view)
                    } catch (releaseFailure: Throwable) {
                        if (releaseFailure !== failure) failure.addSuppressed(releaseFailure)
                    }
                }
                throw failure
            }
        }

        fun release(expectedView: V? = null) {
            // If an expected view is given, it must match the current view exactly, or nothing
            // happens.
            if (retired || (expectedView != null && view !== expectedView)) return
            unlink(terminal = true)?.let(::detach)
        }

        /**
         * Also checks the maps, so a binding whose view or player was taken over reports false.
         */
        private fun owns(view: V, player: P): Boolean =
            !closed &&
                !retired &&
                this.view === view &&
                this.player === player &&
                byView[view] === this &&
                byPlayer[player] === this

        private fun unlink(terminal: Boolean): Attachment<P, V>? {
            val boundView = view
            val boundPlayer = player
            this.view = null
            this.player = null
            if (terminal) retired = true
            // Entries are removed only if they still point here, since another binding may now
            // hold that view or player.
            if (boundView != null && byView[boundView] === this) byView.remove(boundView)
            if (boundPlayer != null && byPlayer[boundPlayer] === this) byPlayer.remove(boundPlayer)
            return if (boundView == null || boundPlayer == null) null else Attachment(boundPlayer, boundView)
        }
    }

    private val byPlayer = IdentityHashMap<P, Binding>()
    private val byView = IdentityHashMap<V, Binding>()
    private var closed = false

    internal val playerCount: Int
        get() = byPlayer.size

    internal val viewCount: Int
        get() = byView.size

    fun createBinding(): Binding = Binding()

    fun releasePlayer(player: P) {
        byPlayer[player]?.release()
    }

    fun close() {
        if (closed) return
        closed = true
        // The maps are cleared first, so each release finds no owner and clears its player from
        // its view if the view still shows it.
        val bindings = byView.values.toList()
        byView.clear()
        byPlayer.clear()
        // Release every binding; the first failure is rethrown with later ones suppressed.
        var firstFailure: Throwable? = null
        for (binding in bindings) {
            try {
                binding.release()
            } catch (failure: Throwable) {
                val first = firstFailure
                if (first == null) {
                    firstFailure = failure
                } else if (first !== failure) {
                    first.addSuppressed(failure)
                }
            }
        }
        firstFailure?.let { throw it }
    }

    private fun detach(attachment: Attachment<P, V>) {
        // If this view was rebound after ownership moved elsewhere, another live
        // binding now owns the opaque adapter. Tearing down from the old binding
        // must not clear that replacement attachment.
        if (byView[attachment.view]?.takeIf { byPlayer[attachment.player] === it } == null &&
            readPlayer(attachment.view) === attachment.player
        ) writePlayer(attachment.view, null)
    }
}

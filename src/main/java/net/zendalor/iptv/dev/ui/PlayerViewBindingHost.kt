/*
 * Supplies the player-view binding registry through a composition local and gives each composable
 * one binding tied to its lifetime, which is released when it leaves composition or the registry
 * changes.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/**
 * Has no default, so reading it where no registry was provided throws.
 */
internal val LocalPlayerViewBindings: ProvidableCompositionLocal<PlayerViewBindings<Player, PlayerView>> =
    staticCompositionLocalOf<PlayerViewBindings<Player, PlayerView>> {
        error("Activity player-view bindings were not provided")
    }

/**
 * Reads and writes PlayerView.player directly, so the registry's attach and detach act on the view
 * itself.
 */
internal fun createPlayerViewBindings(): PlayerViewBindings<Player, PlayerView> =
    PlayerViewBindings(
        readPlayer = { view -> view.player },
        writePlayer = { view, player -> view.player = player },
    )

@Composable
internal fun rememberPlayerViewBinding(): PlayerViewBindings<Player, PlayerView>.Binding {
    val bindings = LocalPlayerViewBindings.current
    val binding = remember(bindings) { bindings.createBinding() }
    // Release retires the binding, so a composable that joins composition again gets a new binding
    // instead of reusing the old one.
    DisposableEffect(binding) {
        onDispose { binding.release() }
    }
    return binding
}

private fun traceBindingComposed(
    binding: PlayerViewBindings<Player, PlayerView>.Binding,
    bindings: PlayerViewBindings<Player, PlayerView>,
) {
    MultiViewTrace.event(
        "binding_composed",
        "lease" to MultiViewTrace.identity(binding),
        "registry" to MultiViewTrace.identity(bindings),
        "views" to bindings.viewCount,
    )
}

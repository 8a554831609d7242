/*
 * Polls the root window insets every 75 ms while editing and feeds IME visibility to the gate.
 * When the keyboard hides after having been shown, it calls the latest onHidden once and stops
 * polling. The effect restarts whenever editing or the view changes. Turning editing off only
 * resets the gate.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay

@Composable
internal fun TvServiceEditorIme(
    editing: Boolean,
    onHidden: () -> Unit
) {
    val view = LocalView.current
    val gate = remember { TvServiceEditorImeGate() }
    // The loop reads the newest callback without restarting the effect when onHidden changes.
    val currentCallback = rememberUpdatedState(onHidden)
    LaunchedEffect(editing, view) {
        if (!editing) {
            gate.hiddenAfterVisible(editing = false, imeVisible = false)
            return@LaunchedEffect
        }
        while (true) {
            val imeVisible = ViewCompat
                .getRootWindowInsets(view)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
            if (gate.hiddenAfterVisible(editing = true, imeVisible = imeVisible)) {
                currentCallback.value()
                // After firing, the loop does not run again until editing or view changes and
                // restarts the effect.
                return@LaunchedEffect
            }
            delay(75)
        }
    }
}

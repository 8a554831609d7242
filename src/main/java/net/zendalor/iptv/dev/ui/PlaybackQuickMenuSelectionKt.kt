/*
 * Holds the quick menu's selected entry. It is rebuilt when browseContext changes and repaired
 * when the destination list no longer contains it.
 */
@file:JvmName("PlaybackQuickMenuSelectionKt")

package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// First-level focus has one home: the browsed service when it is still an entry,
// otherwise the top row.
@Composable
fun rememberQuickMenuControlSelection(
    browseContext: Any,
    destinations: List<QuickMenuDestination>,
    browsedServiceId: String,
): MutableState<QuickMenuDestination?> {
    // Keyed on browseContext only, so new destinations or a new browsedServiceId do not rebuild
    // it. The value is null when destinations is empty.
    val state = remember(browseContext) {
        mutableStateOf(
            QuickMenuDestination.Service(browsedServiceId)
                .takeIf { it in destinations } ?: destinations.firstOrNull(),
        )
    }
    // Destinations can change while the menu is open; the current selection is kept
    // unless it is no longer an entry.
    LaunchedEffect(browseContext, destinations, browsedServiceId) {
        // Runs after composition, so a frame may still hold an entry that was removed. A selection
        // still in the list is never moved.
        if (state.value !in destinations) {
            state.value = QuickMenuDestination.Service(browsedServiceId)
                .takeIf { it in destinations }
                ?: destinations.firstOrNull()
        }
    }
    return state
}

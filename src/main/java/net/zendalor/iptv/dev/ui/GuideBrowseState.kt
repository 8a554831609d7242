/*
 * Holds the selected row as Compose state. For example, initial index 1 gives a first visible
 * index of 0.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Starts the list two rows above the initially selected item. */
internal class GuideBrowseState(initialIndex: Int) {
    val selectedIndex: MutableIntState = mutableIntStateOf(initialIndex)
    val initialFirstVisibleIndex = (initialIndex - 2).coerceAtLeast(0)
}

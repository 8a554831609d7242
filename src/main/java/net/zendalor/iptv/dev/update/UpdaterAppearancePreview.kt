/*
 * Holds one Compose-observable flag that starts false; reads recompose when visible changes.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private object UpdaterAppearancePreview {
    var visible by mutableStateOf(false)
}

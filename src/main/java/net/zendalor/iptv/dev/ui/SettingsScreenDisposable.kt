/*
 * Clears the shared settingsMounted flag when the owning DisposableEffect is disposed.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class SettingsScreenDisposable(
    private val settingsMounted: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        settingsMounted.value = false
    }
}

/*
 * When the owning effect leaves composition, this retires the category OK gate first and then
 * clears the fullscreen OK press.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.DisposableEffectResult

class GuideCategoryDisposeEffect(
    private val categoryOkKeys: GuideCategoryOkGate,
    private val guideOk: FullscreenOkPress,
) : DisposableEffectResult {
    override fun dispose() {
        categoryOkKeys.retire()
        guideOk.clear()
    }
}

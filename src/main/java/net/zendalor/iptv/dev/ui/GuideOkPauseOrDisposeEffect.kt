/*
 * Result of a resume/pause lifecycle effect. When the owner pauses or the effect leaves
 * composition, it clears guideOk, dropping whatever that press holds.
 */
package net.zendalor.iptv.dev.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class GuideOkPauseOrDisposeEffect(
    val scope: LifecycleResumePauseEffectScope,
    val guideOk: FullscreenOkPress
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        (scope as LifecycleOwner)
        guideOk.clear()
    }
}

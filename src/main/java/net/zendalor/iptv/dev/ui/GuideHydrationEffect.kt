/*
 * Runs hydrate with the preloaded cache once per guide lifetime value.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun GuideHydrationEffect(
    lifetime: LiveTvGuideContext,
    preloaded: PreloadedEpgCache?,
    hydrate: suspend (PreloadedEpgCache?) -> Unit
) {
    // Keyed only on lifetime, so a changed preloaded value alone does not relaunch hydration; a
    // new lifetime cancels the running call first.
    LaunchedEffect(lifetime) { hydrate(preloaded) }
}

/*
 * Lists candidate indices with the preferred one first. The result is recomputed only when
 * playbackKey or candidates change, not preferredCandidateIndex.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberPlaybackCandidateOrder(
    playbackKey: Any,
    candidates: List<String>,
    preferredCandidateIndex: Int,
): List<Int> = remember(playbackKey, candidates) {
    if (candidates.isEmpty()) {
        emptyList()
    } else {
        // An out-of-range index falls back to 0, so three candidates with index 5 give 0, 1, 2.
        val preferred = preferredCandidateIndex.takeIf { it in candidates.indices } ?: 0
        listOf(preferred) + candidates.indices.filter { it != preferred }
    }
}

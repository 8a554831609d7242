/*
 * The Guide's lineup-notice blocks: DeferGuideLineupNotice holds the notice back while it is in
 * composition, counted through LocalGuideNoticeBlocks, and LocalGuideReviewLabel carries the
 * lineup-sync entry's label to the service drawer. GuideNoticeHost (LineupConflictNotice.kt)
 * provides both.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.compositionLocalOf

/**
 * Holds back the Guide's lineup notice while in composition. Counted, so the
 * notice can show again only once the last defer has left.
 */
@Composable
internal fun DeferGuideLineupNotice() {
    // Outside a GuideNoticeHost the local is null, so nothing is deferred.
    val defer = LocalGuideNoticeBlocks.current ?: return
    DisposableEffect(defer) {
        // Each defer adds one on entering composition and removes one on disposal, which keeps the
        // count balanced.
        defer.intValue++
        onDispose { defer.intValue-- }
    }
}

/**
 * Label of the lineup-sync entry reviewed from the Guide; null when there is
 * no menu entry.
 */
internal val LocalGuideReviewLabel = compositionLocalOf<String?> { null }

/** Number of active defers holding back the Guide's lineup notice. */
internal val LocalGuideNoticeBlocks = compositionLocalOf<MutableIntState?> { null }

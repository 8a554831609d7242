/*
 * Holds one composable lambda, built once and reused, that draws the conflict notice's symbol
 * through NotificationSymbol.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used by the lineup conflict notice.
 */
@Suppress("ClassNaming", "ktlint:standard:class-naming")
internal object ComposableSingletonsLineupConflictNotice {
    internal val conflictSymbol: @Composable () -> Unit = {
        NotificationSymbol("\u2195")
    }
}

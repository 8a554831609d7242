/*
 * Holds five fixed-text button labels, each built once as an object property so callers reuse the
 * same lambda instances rather than creating new ones.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

/**
 * Cached button labels used by the lineup sync settings.
 */
@Suppress("ClassNaming", "ktlint:standard:class-naming")
internal object ComposableSingletonsLineupSyncSettings {
    /**
     * Each label takes RowScope as its receiver, so it can only be invoked where a RowScope is
     * supplied, such as a row-based content slot.
     */
    internal val chooseWebProfileLabel: @Composable RowScope.() -> Unit = {
        Text("Choose web profile")
    }

    internal val changeLinkedLineupLabel: @Composable RowScope.() -> Unit = {
        Text("Change linked lineup")
    }

    internal val refreshLineupStatusLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh lineup status")
    }

    internal val reviewUnfinishedSetupLabel: @Composable RowScope.() -> Unit = {
        Text("Review unfinished setup")
    }

    internal val createSharedLineupLabel: @Composable RowScope.() -> Unit = {
        Text("Create a new shared lineup")
    }
}

/*
 * Setup notice for one local service; the detail text is rebuilt from the target's label on every
 * read, and accountRevision is carried as given.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LocalLineupService

/** Notice offering to set up lineup sync for a local service. */
internal data class LineupSetupEntry(
    override val target: LocalLineupService,
    override val accountRevision: Long
) : LineupNoticeEntry {
    override val title = "Set up lineup sync"
    override val detail: String
        get() = "Link ${target.label} to edit My Channels on your phone and sync Guide categories across TVs."
}

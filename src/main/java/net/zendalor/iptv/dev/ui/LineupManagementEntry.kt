/*
 * Notice entry for lineup sync on one local service, with its account and revision; the detail
 * text is just the service label.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupAccount
import net.zendalor.iptv.dev.lineup.LocalLineupService

data class LineupManagementEntry(
    override val target: LocalLineupService,
    val account: LineupAccount,
    override val accountRevision: Long,
) : LineupNoticeEntry {
    override val title = "Lineup sync"
    override val detail: String
        get() = target.label
}

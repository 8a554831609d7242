/*
 * Describes a notice that a local lineup service was edited both here and on another device. It is
 * tied to a review token, and reads its account revision from that token.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupReviewToken
import net.zendalor.iptv.dev.lineup.LineupServiceKey
import net.zendalor.iptv.dev.lineup.LocalLineupService

data class LineupConflictEntry(
    override val target: LocalLineupService,
    val token: LineupReviewToken,
) : LineupNoticeEntry {
    override val title = "Review lineup changes"
    override val accountRevision: Long
        get() = token.accountRevision
    override val detail: String
        get() = "${target.label} was edited here and on another device."

    /**
     * True only when service id, account scope, token key and account revision all match, so the
     * same service at a different revision is not this conflict.
     */
    fun belongsTo(
        service: LocalLineupService,
        binding: LineupServiceKey,
        accountRevision: Long,
    ): Boolean =
        target.serviceId == service.serviceId &&
            target.accountScope == service.accountScope &&
            token.key == binding &&
            token.accountRevision == accountRevision
}

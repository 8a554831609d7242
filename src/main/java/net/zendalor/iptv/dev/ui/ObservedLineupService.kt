/*
 * Pairs one lineup target with its account binding, revision, pending conflict and unlinked flag,
 * and derives the notice or management entry the UI may show. canDisplay later checks a held entry
 * against this current state.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupServiceKey
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal data class ObservedLineupService(
    val target: LocalLineupService,
    val binding: LineupServiceKey?,
    val accountRevision: Long,
    val conflict: LineupConflictEntry?,
    val unlinked: Boolean,
) {
    /**
     * A pending conflict always wins. A setup entry is offered only when signed in for setup,
     * unlinked and with no binding.
     */
    fun notice(signedInForSetup: Boolean): LineupNoticeEntry? = conflict ?: if (signedInForSetup && unlinked && binding == null) {
        LineupSetupEntry(target, accountRevision)
    } else null

    fun managementEntry(): LineupManagementEntry? = binding?.let {
        LineupManagementEntry(target, it.account, accountRevision)
    }

    /**
     * Each branch requires the entry's target and revision to match the current ones, so an entry
     * built before a revision change returns false.
     */
    fun canDisplay(entry: LineupNoticeEntry?, signedInForSetup: Boolean): Boolean = when (entry) {
        is LineupConflictEntry -> binding?.let { entry.belongsTo(target, it, accountRevision) } == true
        is LineupSetupEntry -> signedInForSetup && entry.accountRevision == accountRevision && entry.target == target
        is LineupManagementEntry -> binding?.account == entry.account &&
            entry.accountRevision == accountRevision &&
            entry.target == target
        null -> false
    }
}

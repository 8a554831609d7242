/*
 * Sealed shape shared by lineup notices; implementations must sit in this package and module.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LocalLineupService

sealed interface LineupNoticeEntry {
    val target: LocalLineupService
    val detail: String
    val accountRevision: Long
    val title: String
}

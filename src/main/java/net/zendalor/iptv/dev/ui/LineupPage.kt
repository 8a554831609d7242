/*
 * Models the screens of the linked lineup settings as a sealed set, so navigation can switch
 * exhaustively over them. Services keeps the Profiles page it came from and Confirm keeps its
 * previous page, so each has a way back.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupProfile
import net.zendalor.iptv.dev.lineup.LineupServiceKey
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.SharedLineupService

/** Pages of the linked lineup settings; a profile opens its services. */
sealed interface LineupPage {
    data class Profiles(
        val entries: List<LineupProfile>,
        val originalLink: LineupServiceKey?,
        val openedFromShortcut: Boolean
    ) : LineupPage

    data class Services(
        val profile: LineupProfile,
        val entries: List<SharedLineupService>,
        val profiles: Profiles
    ) : LineupPage

    /**
     * Not a data class, so Confirm pages compare by identity; submit is a suspending action that
     * returns the resulting sync status.
     */
    class Confirm(
        val previous: LineupPage,
        val detail: String,
        val button: String,
        /** Lineup service the confirmation applies to, if any. */
        val destination: LineupServiceKey? = null,
        /** Runs once the button is pressed. */
        val submit: suspend () -> LineupSyncStatus
    ) : LineupPage

    data object Categories : LineupPage

    data object Overview : LineupPage
}

/*
 * Models the outcomes of a lineup save: saved or in conflict, each carrying a revision, or not
 * found.
 */
package net.zendalor.iptv.dev.lineup

sealed interface LineupSaveResult {
    data class Saved(val revision: Long) : LineupSaveResult

    data class Conflict(val revision: Long) : LineupSaveResult

    data object NotFound : LineupSaveResult
}

/*
 * Picks which lineup notice to surface, remembers per service the last notice announced, and holds
 * the opened notice as Compose state. menuEntry either narrows to the preferred service or falls
 * back to next, which favours conflicts not yet announced. open marks the entry read and, when an
 * OK key-down triggered it, arms consumeOk so the rest of that press is swallowed; close disarms
 * it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks the open lineup notice and which notices have already been announced. */
internal class LineupNoticeNavigation {
    private var consumeOpeningOk = false
    private val announced = mutableStateMapOf<String, LineupNoticeEntry>()

    var opened by mutableStateOf<LineupNoticeEntry?>(null)
        private set

    fun next(
        entries: List<LineupNoticeEntry>,
        preferredService: String,
    ): LineupNoticeEntry? {
        val conflicts = entries.filterIsInstance<LineupConflictEntry>()
        // Example: with two conflicts and only one unannounced, pool is that one; with both
        // already announced, pool is both conflicts; with no conflicts at all, pool is every
        // entry.
        val pool = when {
            conflicts.isEmpty() -> entries
            conflicts.any { shouldAnnounce(it) } -> conflicts.filter { shouldAnnounce(it) }
            else -> conflicts
        }
        return pool.firstOrNull { it.target.serviceId == preferredService } ?: pool.firstOrNull()
    }

    fun menuEntry(
        services: List<ObservedLineupService>,
        preferredService: String,
        signedInForSetup: Boolean,
    ): LineupNoticeEntry? {
        if (preferredService.isNotEmpty()) {
            return services.firstOrNull { it.target.serviceId == preferredService }
                ?.let { it.notice(signedInForSetup) ?: it.managementEntry() }
        }

        // Review and sign-in work is never hidden. Management is only a fallback.
        return next(services.mapNotNull { it.notice(signedInForSetup) }, preferredService)
            ?: services.firstNotNullOfOrNull { it.managementEntry() }
    }

    /**
     * Management entries are never announced; any other entry counts as new until the stored entry
     * for its service equals it.
     */
    fun shouldAnnounce(entry: LineupNoticeEntry): Boolean =
        entry !is LineupManagementEntry && announced[entry.target.serviceId] != entry

    fun markRead(entry: LineupNoticeEntry) {
        if (entry !is LineupManagementEntry) announced[entry.target.serviceId] = entry
    }

    fun open(entry: LineupNoticeEntry, fromOkDown: Boolean) {
        markRead(entry)
        consumeOpeningOk = fromOkDown
        opened = entry
    }

    /** Swallows the repeats and the release of the OK press that opened the notice. */
    fun consumeOk(actionDown: Boolean, repeat: Boolean): Boolean {
        if (!consumeOpeningOk) return false
        // A fresh key-down is a new press, so it disarms and is not consumed; repeats are
        // consumed, and the release is consumed and disarms.
        if (actionDown && !repeat) {
            consumeOpeningOk = false
            return false
        }
        if (!actionDown) consumeOpeningOk = false
        return true
    }

    fun close() {
        consumeOpeningOk = false
        opened = null
    }
}

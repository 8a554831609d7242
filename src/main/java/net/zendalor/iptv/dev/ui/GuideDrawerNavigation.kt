/*
 * Keeps the guide drawer's level as Compose state, along with the focused entry of its rail, which
 * lists the enabled quick actions followed by one entry per service. The focus helpers rebuild
 * that list on each call from the given service ids and the two availability flags. The open,
 * return and select methods move the level and the active action together. selectService changes
 * state only after the browse callback accepts the service.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Drawer level and the focus of its service/action rail. */
class GuideDrawerNavigation(
    private val browse: (String) -> Boolean,
) {
    sealed interface RailEntry {
        enum class Action : RailEntry {
            SEARCH,
            SETTINGS,
            UPDATE,
            LINEUP_REVIEW,
        }

        data class Service(val serviceId: String) : RailEntry
    }

    enum class Level { GRID, CATEGORIES, SERVICES }

    var level by mutableStateOf(Level.GRID)
        private set
    var focusedRailEntry by mutableStateOf<RailEntry?>(null)
        private set
    /**
     * Read by railEntries on every call, so changing these flags alters the rail only the next
     * time it is rebuilt.
     */
    var updateAvailable = false
    var lineupReviewAvailable = false
    // Which quick action the drawer shell currently shows.
    private var activeAction: RailEntry.Action? = null

    /**
     * Actions keep their enum order, with SEARCH and SETTINGS always present and then the optional
     * UPDATE and LINEUP_REVIEW, followed by services in the order given.
     */
    fun railEntries(serviceIds: Collection<String>): List<RailEntry> =
        RailEntry.Action.entries
            .filter { action ->
                when (action) {
                    RailEntry.Action.UPDATE -> updateAvailable
                    RailEntry.Action.LINEUP_REVIEW -> lineupReviewAvailable
                    RailEntry.Action.SETTINGS -> true
                    RailEntry.Action.SEARCH -> true
                }
            } + serviceIds.map { RailEntry.Service(it) }

    fun retainRailFocus(serviceIds: Collection<String>, ownerServiceId: String) {
        val entries = railEntries(serviceIds)
        // Focus is kept if it is still present. Otherwise it moves to the owner's service, and
        // failing that to the first entry, which is always SEARCH.
        if (focusedRailEntry !in entries) {
            val owner = RailEntry.Service(ownerServiceId).takeIf { it in entries }
            focusedRailEntry = owner ?: entries.first()
        }
    }

    fun moveRailFocus(delta: Int, serviceIds: Collection<String>) {
        val entries = railEntries(serviceIds)
        // A missing focus counts as index 0. Example: with five entries, focus at 3 and delta 4
        // gives 7, which is clamped to 4.
        val currentIndex = entries.indexOf(focusedRailEntry).coerceAtLeast(0)
        focusedRailEntry = entries[
            (currentIndex + delta).coerceIn(0, entries.lastIndex),
        ]
    }

    fun openAction(action: RailEntry.Action) {
        focusedRailEntry = action
        activeAction = action
        level = Level.GRID
    }

    /**
     * Leaves [action] for the services level. Does nothing when [action] is
     * not the one currently open.
     */
    fun returnFromAction(action: RailEntry.Action) {
        if (activeAction != action) return
        activeAction = null
        level = Level.SERVICES
    }

    /** Closes any open action and shows the grid. */
    fun resetToGrid() {
        activeAction = null
        level = Level.GRID
    }

    fun showGrid() {
        level = Level.GRID
    }

    fun showCategories() {
        level = Level.CATEGORIES
    }

    fun left() {
        level = when (level) {
            Level.GRID -> Level.CATEGORIES
            Level.CATEGORIES,
            Level.SERVICES -> Level.SERVICES
        }
    }

    /** Returns `false`, changing nothing, when [browse] declines the service. */
    fun selectService(serviceId: String): Boolean {
        if (!browse(serviceId)) return false
        focusedRailEntry = RailEntry.Service(serviceId)
        activeAction = null
        level = Level.CATEGORIES
        return true
    }

    /**
     * Returns false at SERVICES without changing the level. At the other levels it steps one level
     * up and returns true.
     */
    fun back(): Boolean {
        level = when (level) {
            Level.GRID -> Level.CATEGORIES
            Level.CATEGORIES -> Level.SERVICES
            Level.SERVICES -> return false
        }
        return true
    }
}

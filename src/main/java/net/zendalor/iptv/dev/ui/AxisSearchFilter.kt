/*
 * Search filter tabs, each with a display label and a second label, which shift cycles through in
 * declaration order.
 */
package net.zendalor.iptv.dev.ui

internal enum class AxisSearchFilter(
    val label: String,
    val emptyLabel: String,
) {
    ALL("ALL", "search"),
    CHANNELS("CHANNELS", "channel"),
    ON_NOW("ON NOW", "on-now"),
    UPCOMING("UPCOMING", "upcoming"),
    ;

    fun shift(delta: Int): AxisSearchFilter {
        val filters = AxisSearchFilter.entries
        // Adding size wraps negative steps. Example: ALL shifted by -1 gives (0 - 1 + 4) % 4 = 3,
        // which is UPCOMING.
        val nextIndex = (ordinal + delta + filters.size) % filters.size
        return filters[nextIndex]
    }
}

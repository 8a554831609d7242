/*
 * Renders one quick-menu row by index and passes a title, a selected flag and a row body to
 * QuickMenuControlRow. A row is selected when its destination equals selectedEntry. Service rows
 * take their title from serviceNames. Action rows get a fixed title and can be disabled. All state
 * is captured at construction, so showing new values needs a new instance.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class QuickServiceMenuItemContent(
    private val items: List<QuickMenuDestination>,
    private val selectedEntry: QuickMenuDestination?,
    private val serviceNames: Map<String, String>,
    private val multiViewEnabled: Boolean,
    private val playingServiceId: String,
    private val browsedServiceId: String,
    private val multiViewConnectionLimit: Int,
    private val favoriteCount: Int,
    private val lineupEntry: LineupNoticeEntry?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this throws IndexOutOfBoundsException.
        val entry = items[index]
        // Equality is on the destination value, so a Service with the same id matches even if it
        // is a different instance.
        val selected = entry == selectedEntry
        when (entry) {
            is QuickMenuDestination.Service -> QuickMenuControlRow(
                serviceNames[entry.serviceId].orEmpty().ifBlank { "TV service" },
                selected,
            ) {
                ServiceStatusRow(entry, playingServiceId, browsedServiceId)()
            }
            is QuickMenuDestination.Action -> {
                // Only MULTI_VIEW can be disabled. For example, MULTI_VIEW with multiViewEnabled
                // false gives false, and SETTINGS is always true.
                val enabled = entry != QuickMenuDestination.Action.MULTI_VIEW || multiViewEnabled
                // The when is exhaustive over the Action values, so adding an action fails to
                // compile until it gets a title here.
                val title = when (entry) {
                    QuickMenuDestination.Action.MULTI_VIEW -> "Multi View"
                    QuickMenuDestination.Action.SETTINGS -> "Settings"
                    QuickMenuDestination.Action.REMINDERS -> "Reminders"
                    QuickMenuDestination.Action.GUIDE -> "Guide"
                    QuickMenuDestination.Action.UPDATE -> "Update available"
                    QuickMenuDestination.Action.LINEUP_REVIEW -> "Lineup sync"
                }
                // enabled goes both to the row and to actionRowContent, so the two always agree.
                QuickMenuControlRow(title, selected, enabled) {
                    ServiceSubtitle(
                        entry,
                        multiViewConnectionLimit,
                        favoriteCount,
                        lineupEntry,
                        enabled,
                    )()
                }
            }
        }
    }
}

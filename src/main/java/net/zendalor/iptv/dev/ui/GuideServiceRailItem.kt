/*
 * Renders one row of a lazy service rail from a list of id-to-name entries, marking the row
 * focused when it matches the focused rail entry and active when its id equals the owner id.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GuideServiceRailItem(
    private val items: List<Map.Entry<String, String>>,
    private val focusedRailEntry: GuideDrawerNavigation.RailEntry?,
    private val ownerServiceId: String?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (serviceId, serviceName) = items[index]
        GuideRailRow(
            label = serviceName, selected = focusedRailEntry == GuideDrawerNavigation.RailEntry.Service(serviceId),
            active = serviceId == ownerServiceId
        )
    }
}

/*
 * Draws one entry of the guide's category drawer in an indexed lazy list. It reads the category
 * string at categoryIndex and renders a GuideRailRow for it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GuideDrawerItemContent(
    val items: List<String>,
    val safeSelectedIndex: Int,
    val activeCategory: String,
    val labels: Map<String, String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        categoryIndex: Int
    ) {
        // categoryIndex must lie within items or this read throws.
        val item = items[categoryIndex]
        // selected and active are independent: with safeSelectedIndex 2 and activeCategory
        // equal to items[0], row 0 is active only and row 2 is selected only.
        val selected = categoryIndex == safeSelectedIndex
        val active = item == activeCategory
        // A category without a labels entry shows its raw string.
        GuideRailRow(
            label = labels[item] ?: item,
            selected = selected,
            active = active
        )
    }
}

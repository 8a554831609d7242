/*
 * Returns true whenever the reminder list shows at least one item.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyListItemInfo

internal suspend fun hasVisibleReminderItems(
    visibleItems: List<LazyListItemInfo>
): Boolean = visibleItems.isNotEmpty()

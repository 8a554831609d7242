/*
 * A suspending predicate that is true exactly when the given list of lazy-list item infos is
 * non-empty.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.lazy.LazyListItemInfo

internal object VisibleItemsCheck : suspend (List<LazyListItemInfo>) -> Boolean {
    override suspend fun invoke(list: List<LazyListItemInfo>) = list.isNotEmpty()
}

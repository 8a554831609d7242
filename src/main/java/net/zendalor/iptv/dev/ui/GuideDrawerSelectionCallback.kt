/*
 * Callback that passes a drawer choice to applyDrawerSelection. It forwards the captured drawer
 * list, retry entry, navigation, state holders and position listener, plus the caller's
 * primeForOkRelease flag. The holders drawerCategoryIndex, selectedCategory and pendingOkRelease
 * are shared objects, so any writes applyDrawerSelection makes to them are visible to every other
 * holder of the same state.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class GuideDrawerSelectionCallback(
    val drawerItems: List<String>,
    val retryItem: String,
    val onRetryService: () -> Unit,
    val drawerNavigation: GuideDrawerNavigation,
    val drawerCategoryIndex: MutableIntState,
    val selectedCategory: MutableState<String>,
    val pendingOkRelease: MutableState<Boolean>,
    val onPositionChanged: (LiveTvNavigation.GuidePosition) -> Unit
) : Function1<Boolean, Unit> {
    override fun invoke(primeForOkRelease: Boolean) {
        applyDrawerSelection(
            drawerItems,
            retryItem,
            onRetryService,
            drawerNavigation,
            drawerCategoryIndex,
            selectedCategory,
            pendingOkRelease,
            onPositionChanged,
            primeForOkRelease
        )
    }
}

/*
 * Zero-argument callback that runs navigateBack with the captured drawer navigation, drawer list,
 * service ids, owner service id and exit callback. lastCategoryDrawerIndex is a plain Int fixed
 * when this object is built. selectedCategory, drawerReturnIndex and drawerCategoryIndex are
 * shared state holders, so navigateBack sees their current values at call time.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class GuideExitNavigationCallback(
    val drawerNavigation: GuideDrawerNavigation,
    val drawerItems: List<String>,
    val lastCategoryDrawerIndex: Int,
    val serviceIds: List<String>,
    val ownerServiceId: String,
    val onExitGuide: () -> Unit,
    val selectedCategory: MutableState<String>,
    val drawerReturnIndex: MutableIntState,
    val drawerCategoryIndex: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        navigateBack(
            drawerNavigation,
            drawerItems,
            lastCategoryDrawerIndex,
            serviceIds,
            ownerServiceId,
            onExitGuide,
            selectedCategory,
            drawerReturnIndex,
            drawerCategoryIndex
        )
    }
}

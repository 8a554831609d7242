/*
 * Builds the ordered quick-menu entry list. It has one service row per id in the given order, then
 * the optional reminders, lineup review and update actions, then the fixed shortcuts.
 */
@file:JvmName("PlaybackQuickMenuNavigationKt")

package net.zendalor.iptv.dev.ui

/**
 * These always come last. For example, two ids with only updateVisible give Service, Service,
 * UPDATE, GUIDE, MULTI_VIEW, SETTINGS.
 */
val quickShortcuts = listOf(
    QuickMenuDestination.Action.GUIDE,
    QuickMenuDestination.Action.MULTI_VIEW,
    QuickMenuDestination.Action.SETTINGS,
)

fun quickMenuDestinations(
    serviceIds: Collection<String>,
    updateVisible: Boolean,
    remindersAvailable: Boolean = false,
    lineupReviewAvailable: Boolean = false,
): List<QuickMenuDestination> = buildList {
    // Duplicate ids give duplicate, equal service entries.
    serviceIds.forEach { add(QuickMenuDestination.Service(it)) }
    if (remindersAvailable) add(QuickMenuDestination.Action.REMINDERS)
    if (lineupReviewAvailable) add(QuickMenuDestination.Action.LINEUP_REVIEW)
    if (updateVisible) add(QuickMenuDestination.Action.UPDATE)
    addAll(quickShortcuts)
}

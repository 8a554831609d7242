/*
 * Maps the guide's transient UI flags and drawer level to a single Back action, checking them in a
 * fixed priority order so that the first true flag wins.
 */
package net.zendalor.iptv.dev.ui

/** Resolve Back against the deepest transient state, then drawer history. */
internal fun guideBackAction(
    snappedRemoval: Boolean,
    keyboard: Boolean,
    search: Boolean,
    menu: Boolean,
    move: Boolean,
    saving: Boolean,
    level: GuideDrawerNavigation.Level,
): GuideBackAction = when {
    // Back does nothing while a save is in progress.
    saving -> GuideBackAction.NONE
    // Each Back dismisses one layer, innermost first.
    snappedRemoval -> GuideBackAction.DISMISS_SNAPPED_REMOVAL
    keyboard -> GuideBackAction.DISMISS_KEYBOARD
    search -> GuideBackAction.DISMISS_SEARCH
    menu -> GuideBackAction.DISMISS_MENU
    move -> GuideBackAction.CANCEL_MOVE
    // With no overlay open, Back climbs the drawer: GRID goes to categories, categories go to
    // services, and services exit.
    level == GuideDrawerNavigation.Level.GRID -> GuideBackAction.OPEN_CATEGORIES
    level == GuideDrawerNavigation.Level.CATEGORIES -> GuideBackAction.OPEN_SERVICES
    else -> GuideBackAction.EXIT
}

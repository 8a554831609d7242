/*
 * Each constant names one outcome the guide can pick for a Back press.
 */
package net.zendalor.iptv.dev.ui

/** What the guide's Back key should do. */
enum class GuideBackAction {
    NONE,
    DISMISS_SNAPPED_REMOVAL,
    DISMISS_KEYBOARD,
    DISMISS_SEARCH,
    DISMISS_MENU,
    CANCEL_MOVE,
    OPEN_CATEGORIES,
    OPEN_SERVICES,
    EXIT,
}

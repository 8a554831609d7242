/*
 * Tracks one Back press from its first KEY_DOWN to its KEY_UP and decides which guide-back action
 * the release should run. onDown records the action, owner and category, and onUp consumes that
 * record and compares it with the action recomputed at release time.
 */
package net.zendalor.iptv.dev.ui

/**
 * Pairs the guide-back action armed at the initial Back KEY_DOWN with the
 * KEY_UP that releases it. A release only counts for the same owner and
 * category that armed the press. NONE is released quietly.
 */
internal class GuideBackKeyGate {
    private data class Press(
        val action: GuideBackAction,
        val owner: String,
        val category: String,
    )

    private var armed: Press? = null

    fun onDown(
        action: GuideBackAction,
        repeatCount: Int,
        owner: String,
        category: String,
    ) {
        // Auto-repeat downs are ignored, so the armed press always reflects the first KEY_DOWN.
        if (repeatCount == 0) {
            armed = Press(action, owner, category)
        }
    }

    /**
     * [current] is the action recomputed at this instant. A navigation press
     * releases [current] unless it has become a different navigation step;
     * any other press releases the action it armed.
     */
    fun onUp(
        current: GuideBackAction,
        owner: String,
        category: String,
    ): GuideBackAction {
        val press = armed ?: return GuideBackAction.NONE
        // Cleared before any check, so each armed press releases at most once and a second KEY_UP
        // gets NONE.
        armed = null
        if (press.owner != owner || press.category != category) return GuideBackAction.NONE
        if (press.action == GuideBackAction.NONE) return GuideBackAction.NONE
        if (current == GuideBackAction.NONE) return GuideBackAction.NONE
        if (!press.action.isNavigation) return press.action
        return when {
            // For example, an armed OPEN_CATEGORIES with current OPEN_SERVICES yields NONE, while
            // a current DISMISS_MENU is returned as is.
            current.isNavigation && current != press.action -> GuideBackAction.NONE
            else -> current
        }
    }

    private val GuideBackAction.isNavigation: Boolean
        get() = this == GuideBackAction.OPEN_CATEGORIES ||
            this == GuideBackAction.OPEN_SERVICES ||
            this == GuideBackAction.EXIT
}

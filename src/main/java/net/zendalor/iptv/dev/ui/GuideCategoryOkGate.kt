/*
 * Gates OK key events around a category switch. onCategoryTransitionDown marks one press as owned
 * by the transition, and beforeDispatch consumes that press's events until its first KEY_UP.
 * Separately, onDown, owns and onUp track an owning press. Events are matched by down time, which
 * is the key shared by every event of one physical press.
 */
package net.zendalor.iptv.dev.ui

/**
 * Coordinates the one physical OK press that switches the grid to the focused
 * category. The owning down time is cleared at the matching KEY_UP, when a
 * category transition takes over, or on [retire].
 */
class GuideCategoryOkGate {
    /**
     * consumed tells the caller to swallow the event. clearPendingRelease is true exactly when
     * beforeDispatch has just set categoryTransitionPending to false.
     */
    enum class TransitionEvent(
        val consumed: Boolean,
        val clearPendingRelease: Boolean,
    ) {
        NONE(consumed = false, clearPendingRelease = false),
        CONSUMED(consumed = true, clearPendingRelease = false),
        CONSUMED_AND_CLEAR(consumed = true, clearPendingRelease = true),
        // A new first KEY_DOWN discards an older pending transition release.
        CLEARED_FOR_NEW_PRESS(consumed = false, clearPendingRelease = true),
    }

    private var downTime: Long? = null
    private var categoryTransitionDownTime: Long? = null
    private var categoryTransitionPending = false

    fun onCategoryTransitionDown(eventDownTime: Long) {
        // The newest transition always takes over, even from a stale owner.
        downTime = null
        categoryTransitionDownTime = eventDownTime
        categoryTransitionPending = true
    }

    /**
     * Events of the transition's press are consumed; its first KEY_UP while
     * the release is pending also clears it.
     */
    fun beforeDispatch(eventDownTime: Long, isDown: Boolean, repeatCount: Int): TransitionEvent {
        if (categoryTransitionDownTime != eventDownTime) {
            // Only a new first KEY_DOWN drops an older pending release.
            val rollOver = isDown && repeatCount == 0 && categoryTransitionPending
            if (rollOver) categoryTransitionPending = false
            return if (rollOver) {
                TransitionEvent.CLEARED_FOR_NEW_PRESS
            } else {
                TransitionEvent.NONE
            }
        }
        // Repeat KEY_DOWNs of the transition press stay CONSUMED. KEY_UPs that arrive after the
        // pending release was cleared are also CONSUMED without clearing anything.
        if (!isDown && categoryTransitionPending) {
            categoryTransitionPending = false
            return TransitionEvent.CONSUMED_AND_CLEAR
        }
        return TransitionEvent.CONSUMED
    }

    fun onDown(eventDownTime: Long, repeatCount: Int) {
        // Only the first KEY_DOWN sets the owner, so repeats cannot replace it.
        if (repeatCount == 0) downTime = eventDownTime
    }

    /** Whether [eventDownTime] belongs to the current owning press. */
    fun owns(eventDownTime: Long): Boolean = downTime == eventDownTime

    fun onUp(
        eventDownTime: Long,
        canceled: Boolean,
        eventTime: Long = Long.MIN_VALUE,
    ): Boolean {
        val opened = downTime
        // Ownership ends at any KEY_UP, even a canceled or mismatched one. Example: with owner
        // 100, a KEY_UP with down time 250 and event time 250 counts, but one with down time 90
        // and event time 90 does not.
        downTime = null
        // A release whose down time equals its event time still counts when it
        // comes no earlier than the owning press.
        val releasesThisPress = !canceled && opened != null && (
            opened == eventDownTime || (eventDownTime == eventTime && eventTime >= opened)
        )
        return releasesThisPress
    }

    fun retire() {
        downTime = null
        categoryTransitionDownTime = null
        categoryTransitionPending = false
    }
}

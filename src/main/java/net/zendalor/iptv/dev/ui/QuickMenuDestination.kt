/*
 * Quick menu targets, each either a service picked by its ID or one of a fixed set of actions.
 */
package net.zendalor.iptv.dev.ui

sealed interface QuickMenuDestination {
    data class Service(val serviceId: String) : QuickMenuDestination

    enum class Action : QuickMenuDestination {
        MULTI_VIEW,
        SETTINGS,
        GUIDE,
        UPDATE,
        REMINDERS,
        LINEUP_REVIEW,
    }
}

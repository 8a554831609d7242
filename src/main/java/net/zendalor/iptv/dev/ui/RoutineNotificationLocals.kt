/*
 * Supplies two composition locals with default notification presentations; the channel one is
 * built with a 3_000L argument. Extension helpers report a lineup or membership outcome by
 * starting an operation and completing it in the same call, with an empty second text. A helper
 * also turns a start time into a countdown label.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalRoutineNotifications = staticCompositionLocalOf { RoutineNotificationPresentation() }

val LocalChannelNotifications = staticCompositionLocalOf { RoutineNotificationPresentation(3_000L) }

fun RoutineNotificationPresentation.lineupResult(
    message: String,
    saved: Boolean
) {
    completed(beginOperation(), message, "", saved)
}

fun RoutineNotificationPresentation.membershipResult(
    channelName: String,
    adding: Boolean,
    saved: Boolean
) {
    // The save check comes first, so a failed save reports FAILURE whether the change was an add
    // or a removal.
    val (message, result) = when {
        !saved -> "Couldn’t save the change to $channelName. Review the lineup and try again." to NoticeResult.FAILURE
        adding -> "Added $channelName to My Channels" to NoticeResult.SUCCESS
        else -> "Removed $channelName from My Channels" to NoticeResult.REMOVED
    }
    completed(beginOperation(), message, "", result)
}

internal fun reminderRemainingLabel(
    start: Long,
    now: Long
): String {
    val remaining = start - now
    if (remaining <= 0L) return "On now"
    if (remaining < 60L) return "Starts in less than a minute"
    // Round up to whole minutes.
    val minutes = (remaining + 59L) / 60L
    return "Starts in $minutes min"
}

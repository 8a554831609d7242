/*
 * Holds one composable lambda, built once and reused, that draws ReminderClockIcon for the program
 * reminder card.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used by the program reminder card.
 */
@Suppress("ClassNaming", "ktlint:standard:class-naming")
internal object ComposableSingletonsProgramReminderCard {
    internal val reminderIcon: @Composable () -> Unit = {
        ReminderClockIcon()
    }
}

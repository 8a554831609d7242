/*
 * Separates a prompt shown five minutes ahead from one shown once the program has started.
 */
package net.zendalor.iptv.dev.ui

internal enum class AxisReminderPromptKind { FIVE_MINUTES, STARTED }

/*
 * Pairs an entry with an announce flag and read and open callbacks.
 */
package net.zendalor.iptv.dev.ui

class LineupNotice(
    val entry: LineupNoticeEntry,
    val announce: Boolean,
    val markRead: () -> Unit,
    val open: (Boolean) -> Unit,
)

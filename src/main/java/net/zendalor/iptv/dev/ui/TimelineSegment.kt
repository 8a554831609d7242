/*
 * Describes one timeline cell: its slot span and start, and an optional program start time.
 */
package net.zendalor.iptv.dev.ui

internal data class TimelineSegment(
    val title: String,
    val spanSlots: Int,
    val startSlot: Int,
    val hasProgram: Boolean,
    val programStartTimestamp: Long?
)

/*
 * Compares one channel's TV and account positions and snaps; the numbers default to the positions.
 */
package net.zendalor.iptv.dev.lineup

data class LineupChannelDifference(
    val key: String,
    val name: String,
    val tvPosition: Int?,
    val accountPosition: Int?,
    val tvSnap: Int?,
    val accountSnap: Int?,
    val tvNumber: Int? = tvPosition,
    val accountNumber: Int? = accountPosition,
)

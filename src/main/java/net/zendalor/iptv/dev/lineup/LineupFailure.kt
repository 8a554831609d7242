/*
 * Lists the three failure kinds a lineup operation can report.
 */
package net.zendalor.iptv.dev.lineup

enum class LineupFailure { AUTH, UNAVAILABLE, INVALID }

/*
 * Failure raised by lineup sync, carrying its LineupFailure reason and one fixed message per
 * reason.
 */
package net.zendalor.iptv.dev.lineup

internal class LineupSyncException(val reason: LineupFailure) : IllegalStateException(
    when (reason) {
        LineupFailure.AUTH -> "Lineup account authorization unavailable"
        LineupFailure.UNAVAILABLE -> "Lineup service unavailable"
        LineupFailure.INVALID -> "Lineup data is invalid"
    },
)

/*
 * Seeds a local service's lineup for the profile id carried by an existing status, not taken from
 * the current page, so no page cast is needed.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal suspend fun seedProfileLineup(
    coordinator: LineupSyncCoordinator,
    target: LocalLineupService,
    status: LineupSyncStatus,
): LineupSyncStatus =
    coordinator.seed(target, checkNotNull(status.profileId))

/*
 * Seeds a local service's lineup for the profile of the current services page. Any other page
 * makes the cast throw.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal suspend fun seedLineup(coordinator: LineupSyncCoordinator, target: LocalLineupService, current: LineupPage): LineupSyncStatus =
    coordinator.seed(target, (current as LineupPage.Services).profile.id)

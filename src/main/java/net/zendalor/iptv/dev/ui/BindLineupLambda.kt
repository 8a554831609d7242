/*
 * Passes a confirmed link request to the coordinator, with the profile id from the current
 * services page, the shared service id and the preview's revision, previous link and review token.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.lineup.LineupReviewToken
import net.zendalor.iptv.dev.lineup.LineupServiceKey
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LineupSyncStatus
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.lineup.SharedLineupService

/**
 * The cast throws if current is not a Services page.
 */
internal suspend fun bindLineup(
    coordinator: LineupSyncCoordinator,
    target: LocalLineupService,
    current: LineupPage,
    sharedService: SharedLineupService,
    revision: Long,
    originalLink: LineupServiceKey?,
    token: LineupReviewToken,
): LineupSyncStatus = coordinator.bind(
    target,
    (current as LineupPage.Services).profile.id,
    sharedService.id,
    revision,
    originalLink,
    token,
)

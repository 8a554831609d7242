/*
 * Refreshes a local service's lineup, shows the resulting status, and raises nameRefresh by one so
 * anything reading that state sees a change.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator
import net.zendalor.iptv.dev.lineup.LocalLineupService

internal suspend fun refreshLineup(
    coordinator: LineupSyncCoordinator,
    target: LocalLineupService,
    notice: MutableState<String?>,
    nameRefresh: MutableState<Int>,
) {
    val status = coordinator.refresh(target)
    notice.value = lineupMenuStatus(status)
    nameRefresh.value += 1
}

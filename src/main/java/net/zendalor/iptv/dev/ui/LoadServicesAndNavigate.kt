/*
 * Fetches the services of a lineup profile through the coordinator, then passes a Services page
 * built from them to navigate with both states.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.MutableState
import net.zendalor.iptv.dev.lineup.LineupProfile
import net.zendalor.iptv.dev.lineup.LineupSyncCoordinator

internal suspend fun loadServicesAndNavigate(
    profile: LineupProfile,
    coordinator: LineupSyncCoordinator,
    current: LineupPage,
    notice: MutableState<String?>,
    page: MutableState<LineupPage>,
) {
    val services = coordinator.services(profile.id)
    // The cast requires current to be a Profiles page; any other page throws ClassCastException
    // before navigate runs.
    navigate(notice, page, LineupPage.Services(profile, services, current as LineupPage.Profiles))
}

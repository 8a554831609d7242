/*
 * Turns a program reminder on or off under the guide owner's account scope by passing enabled
 * directly to the settings repository.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.SettingsRepository

private suspend fun applyProgramReminder(
    settingsRepository: SettingsRepository,
    guideData: LiveTvGuideContext,
    reminder: AxisProgramReminder,
    enabled: Boolean,
) {
    settingsRepository.setProgramReminder(guideData.owner.accountScope, reminder, enabled)
}

package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.AxisProgramReminder
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel

/**
 * User personalization data used by the guide: favorites, reminders and
 * category preferences.
 */
internal data class GuidePersonalization(
    val savedLineup: SavedFavoriteLineup,
    val favoriteChannelIds: Set<String>,
    val favoriteChannels: List<AxisChannel>,
    val favoriteSlotByChannelId: Map<String, Int>,
    val snappedFavoriteSlots: Map<String, Int>,
    val programReminders: List<AxisProgramReminder>,
    val reminderProgramIds: Set<String>,
    val categoryPersonalization: CategoryPersonalization,
    val rawProviderCategories: List<String>,
    val providerCategoryOrder: List<String>
)

/*
 * Overwrites the last channel id with the given id when applied to a preferences edit.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.MutablePreferences

class SetLastChannelIdEdit(
    private val id: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.lastChannelId] = id
    }
}

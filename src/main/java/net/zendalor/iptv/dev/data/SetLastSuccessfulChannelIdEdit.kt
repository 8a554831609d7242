/*
 * Sets or clears the last successful channel id. A null id removes the key, and any other value,
 * even a blank one, is stored as given.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.MutablePreferences

class SetLastSuccessfulChannelIdEdit(
    private val id: String?,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        if (id == null) {
            preferences.remove(SettingsRepository.Keys.lastSuccessfulChannelId)
        } else {
            preferences[SettingsRepository.Keys.lastSuccessfulChannelId] = id
        }
    }
}

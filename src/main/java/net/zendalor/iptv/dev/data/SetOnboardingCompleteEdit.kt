/*
 * Writes the onboarding flag. A false value is stored explicitly, so the key is never removed.
 */
package net.zendalor.iptv.dev.data

import androidx.datastore.preferences.core.MutablePreferences

class SetOnboardingCompleteEdit(
    private val complete: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.Keys.onboardingComplete] = complete
    }
}

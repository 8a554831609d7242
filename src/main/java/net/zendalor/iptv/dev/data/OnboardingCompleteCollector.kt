/*
 * Maps each preference snapshot to the onboarding flag and passes it downstream, so there is one
 * emission per upstream snapshot, repeats included.
 */
package net.zendalor.iptv.dev.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class OnboardingCompleteCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    // An unset onboarding flag counts as not completed.
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.onboardingComplete] ?: false)
    }
}

/*
 * Turns preference snapshots into onboarding-completed flags, wrapping each downstream collector
 * so every upstream snapshot yields one Boolean.
 */
package net.zendalor.iptv.dev.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class OnboardingCompleteFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OnboardingCompleteCollector(collector))
    }
}

/*
 * Writes every string in each emitted list as its own debug log entry under the "AxisSessions"
 * tag.
 */
package net.zendalor.iptv.dev.ui

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that logs account session events
 */
private object AccountLogCollector : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        value.forEach { event -> Log.d("AxisSessions", event) }
    }
}

/*
 * Holds the notice for one finished operation; expired is Compose state, so setting it recomposes
 * readers, and only this module can set it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RoutineNotice(
    val operation: Long,
    val title: String,
    val detail: String,
    val result: NoticeResult
) {
    var expired by mutableStateOf(false)
        internal set
}

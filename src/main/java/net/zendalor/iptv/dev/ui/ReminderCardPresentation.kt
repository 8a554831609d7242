/*
 * Holds Compose state that flips to expired once a fifteen-second reading window passes, so any UI
 * observing it recomposes.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class ReminderCardPresentation {
    var expired by mutableStateOf(false)
        private set

    suspend fun awaitReadingWindow(
        wait: suspend (Long) -> Unit = { delay(it) },
    ) {
        if (expired) return
        wait(15_000L)
        // A cancelled caller leaves expired false, even if the injected wait returned normally.
        coroutineContext.ensureActive()
        expired = true
    }
}

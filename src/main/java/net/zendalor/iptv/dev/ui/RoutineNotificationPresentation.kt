/*
 * Decides which completed operation may show a notice and when that notice lapses. beginOperation
 * hands out increasing ids, and completed publishes a notice only for the newest id and only once,
 * so results of superseded operations are dropped. awaitReadingWindow then waits readingWindowMs
 * and marks that notice expired unless a newer one has replaced it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class RoutineNotificationPresentation(
    private val readingWindowMs: Long = 10_000L
) {
    private var operation = 0L
    var current by mutableStateOf<RoutineNotice?>(null)
        private set

    fun beginOperation(): Long {
        operation += 1
        return operation
    }

    fun completed(
        request: Long,
        title: String,
        detail: String,
        successful: Boolean = true
    ): Boolean =
        completed(
            request = request,
            title = title,
            detail = detail,
            result = if (successful) NoticeResult.SUCCESS else NoticeResult.FAILURE
        )

    fun completed(
        request: Long,
        title: String,
        detail: String,
        result: NoticeResult
    ): Boolean {
        // Example: after beginOperation returns 1 and then 2, completed(1, …) returns false, and a
        // second completed(2, …) also returns false because current already belongs to operation
        // 2.
        if (request != operation || current?.operation == request) return false
        current = RoutineNotice(request, title, detail, result)
        return true
    }

    suspend fun awaitReadingWindow(
        request: Long,
        wait: suspend (Long) -> Unit = { delay(it) }
    ) {
        val notice = current
            ?.takeIf { it.operation == request && !it.expired }
            ?: return
        wait(readingWindowMs)
        // If the coroutine was cancelled during the wait, ensureActive throws, so the notice is
        // never expired.
        currentCoroutineContext().ensureActive()
        // The identity check leaves alone a notice that replaced this one during the wait.
        if (current === notice) notice.expired = true
    }
}

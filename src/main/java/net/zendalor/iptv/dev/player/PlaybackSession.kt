/*
 * A thin handle over a PlaybackStopBoundary: every check, run, cancel and launch passes this
 * session to the boundary, which makes the decision. The requests map and the jobs set are
 * internal state that the code here never changes.
 */
package net.zendalor.iptv.dev.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Groups playback coroutines under one stop boundary. */
class PlaybackSession internal constructor(
    private val boundary: PlaybackStopBoundary,
    internal val active: Boolean,
) {
    /**
     * Lanes are map keys, so each lane holds at most one request, and a null value is allowed.
     */
    internal val requests = mutableMapOf<Any, PlaybackRequest?>()
    internal val jobs = mutableSetOf<Job>()

    fun isCurrent(): Boolean = boundary.isCurrent(this)

    internal fun isCurrent(request: PlaybackRequest): Boolean = boundary.isCurrent(request)

    fun run(action: () -> Unit): Boolean = boundary.run(this, action)

    /** Invalidates the current request for one lane and cancels its work. */
    fun cancel(lane: Any) = boundary.cancel(this, lane)

    /** Starts a request in [lane]; [cancel] cancels it. */
    fun launch(
        scope: CoroutineScope,
        lane: Any,
        block: suspend (PlaybackRequest) -> Unit,
    ): Job? = boundary.launch(this, scope, lane, block)
}

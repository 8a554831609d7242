/*
 * Gates playback work on one current session: start opens an active session, stop or close swaps
 * in an inactive one and cancels every job it registered, and close also blocks later starts. Work
 * is launched per lane, where a new request cancels and replaces the one before it. One lock
 * guards all of this bookkeeping.
 */
package net.zendalor.iptv.dev.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaybackStopBoundary {
    private val lock = Any()
    private var closed = false
    private val current = MutableStateFlow(PlaybackSession(boundary = this, active = false))
    val sessions: StateFlow<PlaybackSession> = current.asStateFlow()

    fun start(): PlaybackSession =
        synchronized(lock) {
            // While closed this returns the inactive session, and a repeated start returns the
            // active session rather than making another.
            if (closed || current.value.active) return current.value
            PlaybackSession(boundary = this, active = true).also { current.value = it }
        }

    fun stop() = invalidate(close = false)

    fun close() = invalidate(close = true)

    private fun invalidate(close: Boolean) {
        val jobs = synchronized(lock) {
            if (close) this@PlaybackStopBoundary.closed = true
            val session = current.value
            // With no active session stop does nothing, though close has already set the flag.
            if (!session.active) return
            session.jobs.toList().also {
                session.requests.clear()
                session.jobs.clear()
                current.value = PlaybackSession(boundary = this, active = false)
            }
        }
        // Jobs are cancelled after the lock is released, and each completion handler takes the
        // lock again to unregister itself.
        jobs.forEach(Job::cancel)
    }

    private fun owns(session: PlaybackSession) = !closed && session.active && current.value === session

    internal fun isCurrent(session: PlaybackSession): Boolean =
        synchronized(lock) { owns(session) }

    /**
     * A request is current only while its session is owned, it is still its lane's entry, and its
     * job is not cancelled.
     */
    internal fun isCurrent(request: PlaybackRequest): Boolean =
        synchronized(lock) {
            owns(request.session) &&
                request.session.requests[request.lane] === request &&
                request.job?.isCancelled != true
        }

    /**
     * The action runs while the lock is held, so stop or close cannot swap the session out partway
     * through it.
     */
    internal fun run(session: PlaybackSession, action: () -> Unit): Boolean =
        synchronized(lock) {
            if (!owns(session)) return false
            action()
            true
        }

    internal fun cancel(session: PlaybackSession, lane: Any) {
        val job = synchronized(lock) { session.requests.remove(lane)?.job }
        job?.cancel()
    }

    internal fun launch(
        session: PlaybackSession,
        scope: CoroutineScope,
        lane: Any,
        block: suspend (PlaybackRequest) -> Unit
    ): Job? {
        lateinit var registered: Job
        val replaced = synchronized(lock) {
            if (!owns(session)) return null
            val request = PlaybackRequest(session, lane)
            // A lazy start means request.job and the lane entry are set before block can run.
            registered = scope.launch(start = CoroutineStart.LAZY) {
                if (request.isCurrent()) block(request)
            }
            request.job = registered
            // A second launch on the same lane gets the first request back here, and that
            // request's job is cancelled once the lock is released.
            val previous = session.requests.put(lane, request)
            session.jobs += registered
            registered.invokeOnCompletion { cause ->
                synchronized(lock) {
                    session.jobs -= registered
                    request.job = null
                    // Normal completion keeps the lane entry. A cancelled or failed request removes it
                    // only while it still owns the lane, so a replacement is not dropped.
                    if (cause != null && session.requests[lane] === request) session.requests.remove(lane)
                }
            }
            previous?.job
        }
        replaced?.cancel()
        registered.start()
        return registered
    }
}

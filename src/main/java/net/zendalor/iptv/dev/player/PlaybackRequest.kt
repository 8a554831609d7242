/*
 * Holds one request's session, its lane key and an optional job, and asks the session whether the
 * request is still current.
 */
package net.zendalor.iptv.dev.player

import kotlinx.coroutines.Job

/** A request in one lane of a playback session; current only while its session says so. */
class PlaybackRequest internal constructor(
    internal val session: PlaybackSession,
    internal val lane: Any,
) {
    internal var job: Job? = null

    fun isCurrent(): Boolean = session.isCurrent(this)
}

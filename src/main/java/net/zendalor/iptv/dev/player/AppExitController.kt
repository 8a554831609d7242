/*
 * Runs a one-shot shutdown sequence guarded by a flag that callers can read but never reset.
 */
package net.zendalor.iptv.dev.player

/**
 * Performs full application exit at most once: closes the playback [boundary], runs
 * [stopPlayers], and then always calls [leave], even if an earlier step fails.
 */
class AppExitController(
    private val boundary: PlaybackStopBoundary,
    private val stopPlayers: () -> Unit,
    private val leave: () -> Unit,
) {
    var isExiting: Boolean = false
        private set

    fun exit() {
        if (isExiting) return
        // Set before any step, so a failed or reentrant exit is never retried.
        isExiting = true
        try {
            boundary.close()
            stopPlayers()
        } finally {
            leave()
        }
    }
}

/*
 * Wraps EPG cache reads so that one specific IllegalStateException, raised while reading a string
 * from a CursorWindow, becomes an empty result. Every other exception is rethrown.
 */
package net.zendalor.iptv.dev.data

import java.util.concurrent.CancellationException

// Treats a known CursorWindow string read failure as a cache miss instead of crashing.
internal fun <K, V> readEpgCacheOrMiss(read: () -> Map<K, V>): Map<K, V> {
    return try {
        read()
    } catch (error: IllegalStateException) {
        // CancellationException extends IllegalStateException, so it is rethrown first to keep
        // cancellation propagating.
        if (error is CancellationException) throw error
        // Both a matching stack frame and the exact message are required; either one alone
        // rethrows.
        val isKnownCursorWindowRace = error.stackTrace.any { frame ->
            frame.className == "android.database.CursorWindow" &&
                (frame.methodName == "nativeGetString" || frame.methodName == "getString")
        } && CURSOR_READ_FAILURE.matches(error.message.orEmpty())
        if (isKnownCursorWindowRace) emptyMap() else throw error
    }
}

private val CURSOR_READ_FAILURE = Regex(
    "Couldn't read row [0-9]+, col [0-9]+ from CursorWindow\\.  Make sure the Cursor is initialized correctly before accessing data from it\\."
)

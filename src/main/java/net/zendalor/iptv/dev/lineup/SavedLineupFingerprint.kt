/*
 * Wraps one sync snapshot and, when invoked inside a coroutine scope, returns the fingerprint of
 * its saved lineup.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.CoroutineScope
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

/** Fingerprint of the snapshot's saved list (see [lineupFingerprint]). */
internal class SavedLineupFingerprint(private val snapshot: LineupSyncSnapshot) {
    operator fun CoroutineScope.invoke(): String = lineupFingerprint(snapshot.saved)
}

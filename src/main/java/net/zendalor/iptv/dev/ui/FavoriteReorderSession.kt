/*
 * Guards a favorites reorder so each edit submits at most once. begin stores a copy of the
 * baseline and a save callback, and submit passes the baseline and the new id order to that
 * callback. A result reaches the caller only if the same edit is still current, so cancel or a
 * later begin drops stale results.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.SavedFavoriteLineup

/** Allows one submission per move-mode edit. */
class FavoriteReorderSession {
    private var edit: Edit? = null

    fun begin(
        baseline: SavedFavoriteLineup,
        save: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
    ) {
        // Takes fresh copies of ids, order and snaps, so later changes to the caller's collections
        // do not reach the stored baseline.
        edit = Edit(baseline.copy(ids = baseline.ids.toSet(), order = baseline.order.toList(), snaps = baseline.snaps.toMap()), save)
    }

    fun cancel() {
        edit = null
    }

    /** Returns whether the submission was accepted. */
    fun submit(orderedIds: List<String>, onResult: (Boolean) -> Unit): Boolean {
        val active = edit ?: return false
        // A second submit in the same edit returns false, even while the first save is still
        // pending.
        if (active.submitted) return false
        active.submitted = true
        active.save(active.baseline, orderedIds.toList()) { result ->
            if (edit === active) { edit = null; onResult(result) }
        }
        return true
    }

    private class Edit(
        val baseline: SavedFavoriteLineup,
        val save: (SavedFavoriteLineup, List<String>, (Boolean) -> Unit) -> Unit,
    ) { var submitted = false }
}

/*
 * Compares a saved favorite lineup with a remote lineup and builds a review: one difference per
 * channel plus a token naming the exact states compared. compareLineups projects the local lineup
 * over the accepted baseline and the catalogue through projectForReview. It gives the remote side
 * slot numbers through assignedLineupSlots. A conflict is raised only for a tracked lineup.
 * samePersonalization and matches compare key order and snaps, ignoring titles.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.SavedFavoriteLineup

fun compareLineups(
    local: SavedFavoriteLineup,
    ledger: LineupLedger,
    remote: RemoteLineup,
    catalogue: LineupCatalogue,
    accountRevision: Long,
    tracked: Boolean
): LineupReview {
    val accepted = ledger.accepted
    val base = accepted?.snapshot
    // The projection supplies both the local order used for positions and the effective local
    // numbers used for comparison.
    val projection = local.projectForReview(base, catalogue)
    val localOrder = projection.order
    val remoteOrder = remote.snapshot.channels.map { it.key }
    // Positions are 1-based, so order [a, b] gives a→1 and b→2. A key missing on one side reads as
    // null below.
    val localPositions = localOrder.withIndex().associate { (index, key) -> key to index + 1 }
    val remotePositions = remoteOrder.withIndex().associate { (index, key) -> key to index + 1 }
    val remoteAssignments = remote.snapshot.snaps
    // No visibleKeys is passed here, so every remote key receives an effective number.
    val effectiveAssignments = assignedLineupSlots(remoteOrder, remoteAssignments)
    // Later add calls overwrite earlier ones for the same key, so catalogue titles win over
    // remote, outgoing and baseline titles. A null title never overwrites.
    val titles = buildMap {
        fun add(channels: List<LineupChannel>) {
            channels.forEach { channel -> channel.title?.let { put(channel.key, it) } }
        }
        add(base?.channels ?: emptyList())
        add(ledger.outgoing?.change?.snapshot?.channels ?: emptyList())
        add(remote.snapshot.channels)
        add(catalogue.channels)
    }
    // Local keys come first in local order, then remote-only keys, so each key is visited exactly
    // once.
    val differences = (localOrder.asSequence() + remoteOrder.asSequence().filterNot(localPositions::containsKey))
        .mapNotNull { key ->
            val localPosition = localPositions[key]
            val remotePosition = remotePositions[key]
            val localAssignment = local.snaps[key]
            val remoteAssignment = remote.snapshot.snaps[key]
            val effectiveAssignment = projection.numbers[key]
            val remoteEffectiveAssignment = effectiveAssignments[key]
            // A key with no effective number on either side never counts as an effective change.
            // For example, a local key outside the catalogue with no requested snap gets no
            // number.
            val effectiveChanged = if (effectiveAssignment == null || remoteEffectiveAssignment == null) false else effectiveAssignment != remoteEffectiveAssignment
            // A key is left out only when its position, its requested snap and its effective
            // number all agree.
            if (localPosition == remotePosition && localAssignment == remoteAssignment && !effectiveChanged) null
            else LineupChannelDifference(
                key = key,
                name = titles[key] ?: if (isLineupKey(key)) "Channel ${key.substringAfter(':')}" else "Channel",
                tvPosition = localPosition,
                accountPosition = remotePosition,
                tvSnap = localAssignment,
                accountSnap = remoteAssignment,
                tvNumber = effectiveAssignment,
                accountNumber = remoteEffectiveAssignment
            )
        }
        .toList()
    // A newer remote revision conflicts only if the local lineup was edited since the accepted
    // snapshot and the remote personalization also changed.
    val hasConflict = accepted != null &&
        remote.revision > accepted.revision &&
        differences.isNotEmpty() &&
        !(local.snaps == accepted.snapshot.snaps && localOrder == accepted.snapshot.channels.map { it.key }) &&
        !accepted.snapshot.samePersonalization(remote.snapshot)
    // The presentation fingerprint comes from the projected lineup, so it can differ from the raw
    // local fingerprint.
    return LineupReview(
        token = LineupReviewToken(
            key = ledger.key,
            revision = remote.revision,
            localFingerprint = lineupFingerprint(local),
            accountRevision = accountRevision,
            presentationFingerprint = projection.fingerprint,
            remoteMutationId = remote.lastMutationId
        ),
        competingEdits = tracked && hasConflict,
        changes = differences
    )
}

/**
 * Builds the local lineup as a review would show it. The order is drawn over baseline keys, then
 * catalogue keys. The fingerprint is taken from a copy carrying the projected order and numbers.
 */
fun SavedFavoriteLineup.projectForReview(
    baseline: LineupSnapshot?,
    catalogue: LineupCatalogue
): ReviewedTvLineup {
    val protectedBaseline = baseline?.channels?.map(LineupChannel::key) ?: emptyList()
    val currentCatalogue = catalogue.channels.map(LineupChannel::key)
    val order = orderedLineupKeys(protectedBaseline.asSequence() + currentCatalogue.asSequence())
    val currentMembership = currentCatalogue.toHashSet()
    // Only keys in the current catalogue get filler numbers. Positive requested snaps are kept
    // even for keys outside it.
    val numbers = assignedLineupSlots(order, snaps, currentMembership)
    return ReviewedTvLineup(order, numbers, lineupFingerprint(copy(order = order, snaps = numbers)))
}

// Requested positive numbers are kept first-come in order; the remaining visible keys fill the lowest free numbers.
fun assignedLineupSlots(
    order: List<String>,
    requestedSnaps: Map<String, Int>,
    visibleKeys: Set<String>? = null
): Map<String, Int> {
    val assignments = LinkedHashMap<String, Int>()
    val used = HashSet<Int>()
    order.forEach { key ->
        val requested = requestedSnaps[key]
        // used.add returns false for a number already taken, so the later duplicate loses. Zero
        // and negatives are ignored. With order [a, b, c] and requests a→2 and b→2, a keeps 2, and
        // then b gets 1 and c gets 3.
        if (requested != null && requested > 0 && used.add(requested)) assignments[key] = requested
    }
    var next = 1
    order.forEach { key ->
        if (key !in assignments && (visibleKeys == null || key in visibleKeys)) {
            // Skips numbers already held by kept requests, so filler numbers never collide with
            // them.
            while (next in used) next += 1
            assignments[key] = next
            next += 1
        }
    }
    return assignments
}

fun LineupSnapshot.samePersonalization(other: LineupSnapshot): Boolean =
    snaps == other.snaps &&
        channels.size == other.channels.size &&
        channels.indices.all { channels[it].key == other.channels[it].key }

/**
 * This is the same check as samePersonalization, but against a bare key order and a reservation
 * map.
 */
fun LineupSnapshot.matches(order: List<String>, reservations: Map<String, Int>): Boolean =
    this.snaps == reservations &&
        channels.size == order.size &&
        channels.indices.all { channels[it].key == order[it] }

/*
 * Orders sessions by their service's createdOrdinal, ascending, so earlier-created services come
 * first. For example, ordinals 3 and 1 give a positive result.
 */
package net.zendalor.iptv.dev.ui

import kotlin.comparisons.compareValues

/**
 * Comparator for LiveTvServiceSession objects based on their creation ordinal.
 */
private class ServiceOrdinalComparator : Comparator<LiveTvServiceSession> {
    override fun compare(o1: LiveTvServiceSession, o2: LiveTvServiceSession): Int {
        return compareValues(o1.service.createdOrdinal, o2.service.createdOrdinal)
    }
}

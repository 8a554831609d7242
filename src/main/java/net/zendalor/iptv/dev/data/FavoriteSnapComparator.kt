/*
 * Orders string-to-Int map entries by ascending value alone, and the keys never affect the result.
 */
package net.zendalor.iptv.dev.data

import kotlin.comparisons.compareValues

internal class FavoriteSnapComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
        compareValues(a.value, b.value)
}

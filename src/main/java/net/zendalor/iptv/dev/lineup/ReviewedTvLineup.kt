/*
 * Holds an ordered id list, a number per id and a fingerprint.
 */
package net.zendalor.iptv.dev.lineup

data class ReviewedTvLineup(
    val order: List<String>,
    val numbers: Map<String, Int>,
    val fingerprint: String,
)

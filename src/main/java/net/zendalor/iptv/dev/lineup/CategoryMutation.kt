/*
 * Holds one category save and validates it on construction.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.CategoryPersonalization

data class CategoryMutation(
    val expectedRevision: Long,
    val mutationId: String,
    val settings: CategoryPersonalization,
) {
    init {
        checkLineup(
            expectedRevision in 0..<9007199254740991L &&
                mutationId.isLineupUuid(),
        )
        // An expected revision of 0 means there is no account record yet, so saving only default
        // settings is rejected.
        checkLineup(expectedRevision > 0L || settings != CategoryPersonalization())
    }
}

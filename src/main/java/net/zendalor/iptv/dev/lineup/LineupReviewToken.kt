/*
 * Records the revisions and fingerprints a lineup review was computed from.
 * presentationFingerprint defaults to localFingerprint.
 */
package net.zendalor.iptv.dev.lineup

data class LineupReviewToken(
    val key: LineupServiceKey,
    val revision: Long,
    val localFingerprint: String,
    val accountRevision: Long,
    val presentationFingerprint: String = localFingerprint,
    val remoteMutationId: String? = null
)

/*
 * Holds the sync state for display: the status kind, the linked profile and shared service,
 * revision, local and shared counts, a preview, review and selection details, and whether the link
 * may change.
 */
package net.zendalor.iptv.dev.lineup

data class LineupSyncStatus(
    val kind: LineupSyncKind,
    val profileId: String? = null,
    val sharedServiceId: String? = null,
    val revision: Long? = null,
    val localCount: Int = 0,
    val sharedCount: Int? = null,
    val sharedPreview: List<String> = emptyList(),
    val bindingExists: Boolean = false,
    val review: LineupReview? = null,
    val verifiedBinding: LineupServiceKey? = null,
    val canChangeLink: Boolean = false,
    val selectionIssue: LineupSelectionIssue? = null,
)

// The status a service shows while nothing is known about its sync.
internal val IDLE_STATUS = LineupSyncStatus(LineupSyncKind.UNBOUND)

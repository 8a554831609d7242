/*
 * Enumerates the two issues that can be flagged for a lineup selection.
 */
package net.zendalor.iptv.dev.lineup

enum class LineupSelectionIssue {
    DESTINATION_IN_USE,
    CATEGORY_CHANGES,
}

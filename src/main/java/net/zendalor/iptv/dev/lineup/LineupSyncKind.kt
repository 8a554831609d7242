/*
 * Enumerates the status kinds lineup sync can report.
 */
package net.zendalor.iptv.dev.lineup

enum class LineupSyncKind {
    UNBOUND,
    SYNCED,
    PENDING,
    CONFLICT,
    UNTRACKED,
    AUTH_REQUIRED,
    UNAVAILABLE,
    INVALID,
    SERVICE_CHANGED,
    CATALOGUE_UNVERIFIED,
}

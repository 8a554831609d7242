/*
 * Lists the outcomes a live catalog refresh can report.
 */
package net.zendalor.iptv.dev.ui

enum class LiveCatalogRefreshStatus {
    UPDATED,
    FAILED,
    ALREADY_LOADING,
    UNAVAILABLE,
    OBSOLETE,
}

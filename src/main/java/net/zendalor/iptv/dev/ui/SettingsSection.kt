/*
 * Lists the settings sections, each with a display title and subtitle. Declaration order sets each
 * entry's ordinal and the order of entries.
 */
package net.zendalor.iptv.dev.ui

enum class SettingsSection(
    val title: String,
    val subtitle: String
) {
    PROVIDER("TV Services", "Accounts & connections"),
    ACCOUNT("Account", "Sign-in and account details"),
    BACKUP_RESTORE("Backup & Restore", "Portable local backup"),
    GUIDE_LIVE("Guide & Live TV", "Viewing preferences"),
    DIAGNOSTICS("Diagnostics", "EPG, playback & support"),
    ABOUT("About", "Version and updates"),
    UPDATE("Update available", "Download, info & dismiss")
}

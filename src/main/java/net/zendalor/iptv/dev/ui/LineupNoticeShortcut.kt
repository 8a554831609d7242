/*
 * Chooses the shortcut hint for a lineup notice: UP names setup or review directly, while
 * QUICK_MENU, chosen when an update is visible, hands off to lineupMenuHint.
 */
package net.zendalor.iptv.dev.ui

/** Shortcut hint text for one visible lineup notice. */
internal enum class LineupNoticeShortcut {
    UP,
    QUICK_MENU;

    fun hint(entry: LineupNoticeEntry, menuEntry: LineupNoticeEntry? = entry): String = when (this) {
        UP -> if (entry is LineupSetupEntry) "\u2191 Set up sync" else "\u2191 Review changes"
        QUICK_MENU -> lineupMenuHint(entry, menuEntry, "LEFT twice")
    }

    companion object {
        fun forPlayback(updateVisible: Boolean) = if (updateVisible) QUICK_MENU else UP
    }
}

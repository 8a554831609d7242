/*
 * Exposes banner access to composables and decides whether an UP key during playback opens the
 * update entry.
 */
@file:JvmName("UpdateBannerAccessKt")

package net.zendalor.iptv.dev.update

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Without a provider, readers get a hidden banner whose open does nothing.
 */
val LocalUpdateBannerAccess = staticCompositionLocalOf { UpdateBannerAccess() }

// Consumes UP whenever the update entry is reachable; only the first key-down opens it.
fun enterUpdateFromPlayback(
    key: UpdateEntryKey,
    available: Boolean,
    clean: Boolean,
    actionDown: Boolean,
    repeatCount: Int,
    enter: () -> Unit,
): Boolean {
    if (key != UpdateEntryKey.UP || !available || !clean) return false
    // Holding UP gives down with repeat 0, which enters, then repeats and an up, which are only
    // consumed.
    if (actionDown && repeatCount == 0) enter()
    return true
}

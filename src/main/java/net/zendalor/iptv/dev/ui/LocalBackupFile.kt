/*
 * Describes one backup file in local storage by its uri, name, path, size and modification time.
 */
package net.zendalor.iptv.dev.ui

import android.net.Uri

data class LocalBackupFile(
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val sizeBytes: Long,
    val modifiedEpochSeconds: Long
)

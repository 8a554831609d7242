/*
 * Lists `.axisbackup` files in the shared Downloads folder, formats their folder, size and date
 * for display, and creates new Downloads entries that backups can be written into. Listing takes
 * one of two paths: with all-files access on Android 11 or later it walks the Downloads directory
 * on disk, otherwise it queries MediaStore on Android 10 or later, and older versions get an empty
 * list. Both paths fill the same LocalBackupFile fields, newest first, with modification times in
 * seconds. The settings intent helper opens the screen where that all-files access is granted.
 */
package net.zendalor.iptv.dev.ui

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rounded, bordered card with a small bold title above wrapped secondary text.
 */
@Composable
internal fun BackupPickerMessageCard(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().background(
            AxisColors.backgroundSoft.copy(alpha = 0.72f),
            RoundedCornerShape(11.dp),
        ).border(1.dp, AxisColors.divider, RoundedCornerShape(11.dp)).padding(horizontal = 17.dp, vertical = 15.dp),
    ) {
        Text(title, color = AxisColors.blueSoft, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = axisBodyFontFamily)
        Spacer(Modifier.height(5.dp))
        Text(body, color = AxisColors.textSecondary, fontSize = 12.sp, fontFamily = axisBodyFontFamily, lineHeight = 17.sp)
    }
}

internal fun queryDownloadsBackups(context: Context): List<LocalBackupFile> {
    // With all-files access, files are read straight from disk instead of through MediaStore.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
        return queryDownloadsBackupsFromFileSystem()
    }
    // MediaStore.Downloads exists only from Android 10, so nothing can be listed below that.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
    val projection = arrayOf(
        MediaStore.Downloads._ID,
        MediaStore.Downloads.DISPLAY_NAME,
        MediaStore.Downloads.RELATIVE_PATH,
        MediaStore.Downloads.SIZE,
        MediaStore.Downloads.DATE_MODIFIED,
    )
    val selection = "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
    // The LIKE pattern matches any name ending in .axisbackup; the loop below checks the suffix
    // again, ignoring case.
    val selectionArgs = arrayOf("%.axisbackup")
    val sortOrder = "${MediaStore.Downloads.DATE_MODIFIED} DESC"
    val backups = mutableListOf<LocalBackupFile>()
    // A null cursor skips the block, so an empty list is returned; use closes the cursor.
    context.contentResolver.query(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        sortOrder,
    )?.use { cursor ->
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
        val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
        val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idColumn)
            // A null name becomes empty and then fails the suffix check, so the row is skipped.
            val displayName = cursor.getString(nameColumn).orEmpty()
            if (!displayName.endsWith(".axisbackup", ignoreCase = true)) continue
            backups += LocalBackupFile(
                uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id),
                displayName = displayName,
                relativePath = cursor.getString(pathColumn).orEmpty(),
                sizeBytes = cursor.getLong(sizeColumn),
                modifiedEpochSeconds = cursor.getLong(modifiedColumn),
            )
        }
    }
    return backups
}

@Suppress("DEPRECATION")
private fun queryDownloadsBackupsFromFileSystem(): List<LocalBackupFile> {
    val downloadsRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    if (!downloadsRoot.exists() || !downloadsRoot.isDirectory) return emptyList()
    // maxDepth(4) counts the root as depth 0, so Download/a/b/c/x.axisbackup is found but a file
    // one folder deeper is not.
    return downloadsRoot.walkTopDown()
        .maxDepth(4)
        .filter { it.isFile && it.name.endsWith(".axisbackup", ignoreCase = true) }
        .map { file ->
            val relativeDirectory = runCatching {
                // relativeTo throws when no relative path exists; that case, like a file directly
                // in the root, yields an empty string.
                file.parentFile?.relativeTo(downloadsRoot)?.path.orEmpty()
            }.getOrDefault("")
            LocalBackupFile(
                uri = Uri.fromFile(file),
                displayName = file.name,
                relativePath = if (relativeDirectory.isBlank()) {
                    Environment.DIRECTORY_DOWNLOADS
                } else {
                    "${Environment.DIRECTORY_DOWNLOADS}/$relativeDirectory"
                },
                sizeBytes = file.length(),
                modifiedEpochSeconds = file.lastModified() / 1_000,
            )
        }
        .sortedByDescending { it.modifiedEpochSeconds }
        .toList()
}

/**
 * Returns null below Android 11 or when neither settings screen resolves; the per-app screen is
 * tried before the general list.
 */
fun manageAllFilesAccessIntent(context: Context): Intent? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    val appSpecificIntent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
        data = Uri.parse("package:${context.packageName}")
    }
    if (appSpecificIntent.resolveActivity(context.packageManager) != null) return appSpecificIntent

    val globalIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
    return globalIntent.takeIf { it.resolveActivity(context.packageManager) != null }
}

internal fun backupLocationLabel(relativePath: String): String {
    val prefix = relativePath.trim('/').ifBlank { Environment.DIRECTORY_DOWNLOADS }
    // E.g. "Download/tv/" trims to "Download/tv" and shows as "Downloads/tv"; a blank path shows
    // as "Downloads".
    return prefix.replaceFirst(Environment.DIRECTORY_DOWNLOADS, "Downloads")
}

/**
 * Uses 1,024-based units: 1,572,864 bytes gives "1.5 MB", 2,048 gives "2.0 KB", 500 gives "500 B";
 * Locale.US keeps a dot as the decimal mark.
 */
internal fun formatBackupSize(sizeBytes: Long): String = when {
    sizeBytes >= 1_048_576 -> "%.1f MB".format(Locale.US, sizeBytes / 1_048_576.0)
    sizeBytes >= 1_024 -> "%.1f KB".format(Locale.US, sizeBytes / 1_024.0)
    else -> "$sizeBytes B"
}

internal fun formatBackupModified(epochSeconds: Long): String {
    // Zero or negative times show a placeholder; valid seconds are scaled to milliseconds for
    // Date.
    if (epochSeconds <= 0L) return "DATE UNKNOWN"
    return SimpleDateFormat("MMM d · h:mm a", Locale.getDefault())
        .format(Date(epochSeconds * 1_000))
}

/**
 * Returns null below Android 10 or when the insert fails; the new entry goes in the Downloads root
 * as a generic binary file.
 */
fun createBackupDownloadsUri(context: Context, fileName: String): Uri? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
        put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    return context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
}

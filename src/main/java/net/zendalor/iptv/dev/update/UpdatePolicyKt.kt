/*
 * Holds the update rules: where releases are fetched, size and hash limits, when the banner shows
 * or an install may proceed, and when the weekly check is due. copyVerified streams bytes through
 * SHA-256 under a size cap. recoverVerifiedUpdate reuses it with no output to recheck a file
 * already on disk.
 */
@file:JvmName("UpdatePolicyKt")

package net.zendalor.iptv.dev.update

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * 604,800,000 ms.
 */
internal const val WEEK_MS = 7L * 24L * 60L * 60L * 1000L
val MANIFEST_URL = "https://updates.example/download/update.json"
private val APK_URL_TEMPLATE = "https://updates.example/download/releases/player-{version}-{code}.apk"
val UPDATE_PACKAGE = "tv.covia.player"
/**
 * 256 MiB, or 268,435,456 bytes.
 */
internal const val MAX_APK_BYTES = 256L * 1024L * 1024L

val UPDATE_SIGNER =
    "29746622235dd0c323c857ba2417b21521abd626047175e0607f180a4e71e9ed"
/**
 * Fills the {version} and {code} placeholders; version 2.1 and code 40 give a name ending in
 * 2.1-40.apk.
 */
fun expectedApkUrl(version: String, code: Long): String =
    APK_URL_TEMPLATE.replace("{version}", version).replace("{code}", code.toString())

/**
 * All four must hold: a newer release with code 40 stays hidden while dismissed is 40.
 */
internal fun showBanner(release: UpdateRelease?, installed: Long, enabled: Boolean, dismissed: Long): Boolean =
    enabled && release != null && release.newerThan(installed) && release.code != dismissed

internal fun copyVerified(
    input: InputStream,
    output: OutputStream?,
    expectedHash: String,
    expectedLength: Long,
    checkActive: () -> Unit,
    progress: (Long) -> Unit,
): Long {
    // The expected hash must be exactly 64 hex digits, the length of a SHA-256 digest.
    require(expectedHash.matches(Regex("[a-fA-F0-9]{64}")))
    require(expectedLength <= MAX_APK_BYTES) { "Update is too large." }
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        // Runs before every read and once after the end, so it can abort the copy by throwing.
        checkActive()
        val read = input.read(buffer)
        if (read == -1) break
        if (read == 0) continue
        total += read
        // Checked per chunk, so an oversized stream stops at most 64 KiB past the cap instead of
        // being read in full.
        require(total <= MAX_APK_BYTES) { "Update is too large." }
        // With a null output, only the hash and length are computed.
        output?.write(buffer, 0, read)
        digest.update(buffer, 0, read)
        progress(total)
    }
    checkActive()
    // A negative expected length means the size is not known in advance.
    require(total > 0 && (expectedLength < 0 || total == expectedLength)) { "Incomplete update download." }
    // Lowercase hex, compared with the expected hash ignoring case.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    require(actual.equals(expectedHash, ignoreCase = true)) {
        "Update hash mismatch. Nothing was installed."
    }
    return total
}


/**
 * Revalidates an already downloaded file against the release hash and the archive
 * check. Files without a release, or that fail either check, are deleted.
 */
internal fun recoverVerifiedUpdate(
    file: File,
    release: UpdateRelease?,
    checkActive: () -> Unit,
    verifyArchive: (File, UpdateRelease) -> Unit,
): UpdateRelease? {
    // A missing path or a directory returns null and deletes nothing.
    if (!file.isFile) return null
    if (release == null) {
        file.delete()
        return null
    }
    return try {
        // Passes the file's own length, so the length check only rejects an empty file, and the
        // hash decides the rest.
        file.inputStream().use { input ->
            copyVerified(
                input = input,
                output = null,
                expectedHash = release.hash,
                expectedLength = file.length(),
                checkActive = checkActive,
                progress = {},
            )
        }
        verifyArchive(file, release)
        release
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than caught below, so an aborted check leaves the file
        // in place.
        throw e
    } catch (_: Exception) {
        file.delete()
        null
    }
}

internal fun canInstallUpdate(
    enabled: Boolean,
    currentPackage: String,
    installedCode: Long,
    release: UpdateRelease,
): Boolean =
    enabled && currentPackage == UPDATE_PACKAGE &&
        release.packageName == currentPackage &&
        release.newerThan(installedCode)

/**
 * A previous value of 0 or less means no check has been done yet. A clock earlier than previous
 * also counts as due. When now equals previous + WEEK_MS, the check is due.
 */
internal fun weeklyCheckDue(now: Long, previous: Long): Boolean =
    previous <= 0L || now < previous || now - previous >= WEEK_MS


/**
 * Allows 1 to 100 characters, starting with a letter or a digit.
 */
internal val VERSION_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")

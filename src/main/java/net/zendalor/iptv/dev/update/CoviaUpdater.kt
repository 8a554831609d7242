/*
 * Keeps one updater per process that fetches a JSON release manifest, downloads the APK it names
 * into the cache folder, verifies it and passes it to the system package installer. All UI-facing
 * data sits in one MutableStateFlow exposed as `state`; each operation copies the current
 * UpdateState and changes only its own fields. SharedPreferences hold the banner flag, the
 * dismissed version code, the last check time and the last manifest text. check() and download()
 * share the single `job` slot, so only one network operation runs at a time. install() acts only
 * after download(), or recovery inside check(), has set verifiedRelease to the release shown in
 * state.
 */
package net.zendalor.iptv.dev.update

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

/** Checks for, downloads, verifies and hands Covia updates to the Android installer. */
class CoviaUpdater private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("covia_updates", Context.MODE_PRIVATE)
    /**
     * Main.immediate keeps job, foreground, coldChecked and verifiedRelease on the main thread,
     * and blocking file and network work is moved to Dispatchers.IO with withContext. The
     * SupervisorJob stops one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Banner defaults to true, and dismissed is -1 when no release has been dismissed yet.
     */
    private val mutable = MutableStateFlow(UpdateState(
        bannerEnabled = prefs.getBoolean("banner", true),
        dismissed = prefs.getLong("dismissed", -1)))
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    private val folder = File(context.cacheDir, "covia-updates")
    private val apk = File(folder, "update.apk")
    private val installHandoff = UpdateInstallHandoff()
    /**
     * Read once at construction, so installedCode stays the version code of the running process
     * for the object's lifetime.
     */
    val installed = context.packageManager.getPackageInfo(context.packageName, 0)
    val installedCode = installed.versionCode()
    /**
     * If the installer lookup throws, getOrNull gives null, which differs from
     * com.android.vending, so a matching package name still leaves updates enabled.
     */
    val enabled = context.packageName == UPDATE_PACKAGE &&
        runCatching {
            if (Build.VERSION.SDK_INT >= 30)
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        }.getOrNull() != "com.android.vending"
    /**
     * Volatile because request() sets it on an IO thread while cancel() reads it on the main
     * thread to disconnect a blocked read.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var foreground: Job? = null
    private var job: Job? = null
    /**
     * Makes only the first startForeground() in a process run an immediate check; later calls only
     * poll.
     */
    private var coldChecked = false
    /**
     * The release whose APK passed verifyArchive and now sits at `apk`. install() requires it to
     * equal state.release.
     */
    private var verifiedRelease: UpdateRelease? = null

    init {
        // Restores the last saved manifest at startup. A parse or validation failure is ignored
        // and leaves release null.
        prefs.getString("manifest", null)?.let { saved ->
            runCatching { parse(saved) }.getOrNull()?.let { release -> mutable.value = mutable.value.copy(release = release) }
        }
    }

    fun startForeground() {
        if (!enabled) return
        // Returns early while the loop runs, so repeated calls do not start a second polling loop.
        if (foreground?.isActive == true) return
        foreground = scope.launch {
            if (!coldChecked) { coldChecked = true; check() }
            while (isActive) {
                // Polls once a minute. weeklyCheckDue gets the current time and the last "checked"
                // timestamp, which is 0 if none was ever stored, and check() itself does nothing
                // while another job is active.
                delay(60_000)
                if (weeklyCheckDue(System.currentTimeMillis(), prefs.getLong("checked", 0))) check()
            }
        }
    }

    /**
     * Cancels only the polling loop. A check or download already running in `job` carries on.
     */
    fun stopForeground() { foreground?.cancel(); foreground = null }

    fun banner(enabled: Boolean) {
        prefs.edit().putBoolean("banner", enabled).apply()
        mutable.value = mutable.value.copy(bannerEnabled = enabled)
    }

    fun dismiss() {
        // Stores the version code of the release now shown. Nothing happens while no release is
        // known.
        val release = state.value.release ?: return
        prefs.edit().putLong("dismissed", release.code).apply()
        mutable.value = mutable.value.copy(dismissed = release.code)
    }

    fun check() {
        if (!enabled || job?.isActive == true) return
        job = scope.launch {
            try {
                mutable.value = mutable.value.copy(busy = true, message = "Checking for updates…")
                // Written before the network call, so a failed check still counts as the last
                // check for the polling schedule.
                prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
                // Restore an already verified download that matches the cached manifest.
                if (verifiedRelease == null) {
                    // expected is null when canInstallUpdate rejects the cached release, and
                    // recovery then gets no release to match.
                    val expected = state.value.release?.takeIf {
                        canInstallUpdate(enabled, context.packageName, installedCode, it)
                    }
                    val recovered = withContext(Dispatchers.IO) {
                        // Any partial file from an interrupted download is removed before recovery
                        // looks at the finished APK.
                        File(folder, "update.part").delete()
                        recoverVerifiedUpdate(apk, expected, { ensureActive() }, ::verifyArchive)
                    }
                    recovered?.let {
                        verifiedRelease = it
                        mutable.update { state -> state.copy(ready = true) }
                    }
                }
                val text = withContext(Dispatchers.IO) {
                    val active = coroutineContext
                    request(MANIFEST_URL) { connection ->
                        connection.inputStream.use { stream ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            // Reads at most 32,769 bytes. A 32,768-byte body ends when read
                            // returns -1. A 40,000-byte body stops once 32,769 bytes are buffered,
                            // and the require below then throws.
                            while (output.size() <= 32_768) {
                                active.ensureActive()
                                val count = stream.read(buffer, 0, minOf(buffer.size, 32_769 - output.size()))
                                if (count < 0) break
                                output.write(buffer, 0, count)
                            }
                            require(output.size() <= 32_768) { "Update manifest is too large." }
                            output.toByteArray().toString(Charsets.UTF_8)
                        }
                    }
                }
                val release = parse(text)
                // A newly fetched release that differs from the verified one invalidates the
                // stored APK: ready is cleared and the file is deleted.
                if (verifiedRelease != null && verifiedRelease != release) {
                    verifiedRelease = null
                    mutable.value = mutable.value.copy(ready = false)
                    withContext(Dispatchers.IO) { apk.delete() }
                }
                // The manifest text is saved only after parse() succeeds, so an invalid manifest
                // never replaces the cached one.
                prefs.edit().putString("manifest", text).apply()
                mutable.value = mutable.value.copy(
                    release = release,
                    message = when {
                        verifiedRelease == release -> "Verified update ready. Choose Install to continue."
                        release.newerThan(installedCode) -> "Covia ${release.version} is available."
                        else -> "You are running the latest version."
                    })
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) {
                // On failure, the previous release and any verified file are kept. The message
                // depends on whether a verified download is still ready.
                mutable.value = mutable.value.copy(
                    message = if (verifiedRelease == null) "Update check failed. Check your connection and try again."
                    else "Verified update ready. Choose Install to continue.")
            } finally { mutable.value = mutable.value.copy(busy = false) }
        }
    }

    fun cancel() {
        // Disconnecting the active connection makes a blocked stream read throw, so the IO work
        // ends without waiting for the read timeout.
        job?.cancel()
        connection?.disconnect()
        mutable.value = mutable.value.copy(message = "Download cancelled.")
    }

    fun download() {
        val release = state.value.release ?: return
        // Refuses to start while another check or download runs, or when canInstallUpdate rejects
        // this release.
        if (job?.isActive == true ||
            !canInstallUpdate(enabled, context.packageName, installedCode, release)) return
        job = scope.launch {
            try {
                mutable.value = mutable.value.copy(
                    busy = true, downloading = true, progress = null, message = "Downloading update…", ready = false)
                // Cleared before the files change, so install() cannot pick up an APK that is
                // being replaced.
                verifiedRelease = null
                withContext(Dispatchers.IO) {
                    val active = coroutineContext
                    folder.mkdirs(); apk.delete()
                    val partial = File(folder, "update.part")
                    try {
                        request(release.url) { connection ->
                            val length = connection.contentLengthLong
                            // contentLengthLong is -1 when the server sends no length. That passes
                            // this 256 MiB limit and takes the unknown-size path below.
                            require(length <= 268_435_456L) { "Update is too large." }
                            // Unknown sizes reserve the maximum update size, plus 16 MiB of headroom.
                            val required = (if (length > 0) length else 268_435_456L) + 16L * 1024 * 1024
                            require(folder.usableSpace > required) { "Not enough storage for the update." }
                            connection.inputStream.use { input ->
                                partial.outputStream().use { output ->
                                    copyVerified(input, output, release.hash, length, {
                                        active.ensureActive()
                                    }) { bytes ->
                                        val percent = if (length > 0) ((bytes * 100) / length).toInt().coerceAtMost(100) else null
                                        // State is only emitted when the whole percent changes,
                                        // not on every buffer.
                                        if (percent != state.value.progress) mutable.update { it.copy(progress = percent) }
                                    }
                                }
                            }
                        }
                        // Verification runs on the partial file, so `apk` only ever exists after
                        // the archive checks pass.
                        verifyArchive(partial, release)
                        // The finally below deletes the partial file. After a successful rename
                        // nothing is left under that name, and after a failed one the leftover is
                        // removed.
                        check(partial.renameTo(apk)) { "Could not prepare update file." }
                    } finally { partial.delete() }
                }
                verifiedRelease = release
                mutable.value = mutable.value.copy(
                    ready = true,
                    message = "Verified update ready. Choose Install; Android will ask for authorization.")
            } catch (error: CancellationException) {
                // NonCancellable is needed because the coroutine is already cancelled. Without it,
                // withContext would throw at once and leave the APK behind.
                withContext(NonCancellable + Dispatchers.IO) { apk.delete() }
                mutable.value = mutable.value.copy(message = "Download cancelled.")
            } catch (error: Exception) {
                withContext(Dispatchers.IO) { apk.delete() }
                // The storage message is shown as it is. Any other IllegalArgumentException or
                // IllegalStateException, as thrown by require, check or error, is reported as a
                // verification failure, and all remaining exceptions as a download failure.
                mutable.value = mutable.value.copy(message = when (error.message) {
                    "Not enough storage for the update." ->
                        error.message.orEmpty()
                    else -> if (error is IllegalArgumentException || error is IllegalStateException) {
                        "Update verification failed. Nothing was installed. Try checking again."
                    } else "Download failed. Check network and free storage, then retry."
                })
            } finally {
                mutable.value = mutable.value.copy(busy = false, downloading = false, progress = null)
            }
        }
    }

    fun install(activity: Activity) {
        val release = verifiedRelease
        val current = state.value
        // Requires a verified release that matches the state, no running job, the ready flag, and
        // canInstallUpdate still accepting it.
        if (release == null || current.busy || !current.ready || current.release != release ||
            !canInstallUpdate(enabled, context.packageName, installedCode, release)) return
        try {
            // The verified file may have been removed since the download finished.
            if (!apk.isFile) {
                verifiedRelease = null
                mutable.update {
                    it.copy(
                        message = "The download is no longer available. Choose Download to try again.",
                        ready = false)
                }
                return
            }
            // null when the permission query throws. begin() receives that value to choose the
            // next screen, or none.
            val sourceAllowed = installSourceAllowed()
            val next = installHandoff.begin(sourceAllowed)
            val intent = when (next) {
                null -> null
                UpdateInstallStep.SOURCE_SETTINGS ->
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", context.packageName, null))
                UpdateInstallStep.INSTALLER -> {
                    // FileProvider throws unless a provider with this authority is declared. That
                    // exception lands in the catch below.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .apply {
                            // The clip carries the same content URI, so the read grant from the
                            // flag covers the clip as well as the data.
                            clipData = ClipData.newRawUri("Covia update", uri)
                        }
                }
            }
            // Logged before the null check, so every tap is recorded even when no screen opens.
            recordInstallHandoff(phase = "tap", sourceAllowed = sourceAllowed, step = next, intent = intent)
            if (next == null) {
                if (sourceAllowed == null) {
                    mutable.update {
                        it.copy(
                            message = "Android could not check install permission. Choose Install update to try again.")
                    }
                }
                return
            }
            checkNotNull(intent)
            activity.startActivity(intent)
            val text = when (next) {
                UpdateInstallStep.SOURCE_SETTINGS ->
                    "Allow installs from Covia in Android, then return and choose Install update."
                UpdateInstallStep.INSTALLER ->
                    "Android installer opened. If cancelled, you can retry Install update."
            }
            mutable.update { it.copy(message = text) }
        } catch (_: Exception) {
            // Makes the same returned() call as onActivityResumed, so the handoff begun above does
            // not stay open after a failed launch.
            installHandoff.returned()
            mutable.update {
                it.copy(
                    message =
                        "Android could not open the update screen. Choose Install update to retry or press Back.")
            }
        }
    }

    fun onActivityResumed() {
        // Gives the step that was open when the activity left, or null on an ordinary resume.
        val returningStep = installHandoff.returned()
        val sourceAllowed = installSourceAllowed()
        recordInstallHandoff(phase = if (returningStep == null) "resume" else "return",
            sourceAllowed = sourceAllowed, step = returningStep, intent = null)
        if (returningStep == null) return
        mutable.update {
            // Without a ready update the state is left unchanged.
            if (!it.ready) return@update it
            val message = when {
                returningStep == UpdateInstallStep.INSTALLER ->
                    "Android installer closed. Choose Install update to retry or press Back."
                sourceAllowed == true -> "Installation permission is enabled. Choose Install update to continue."
                sourceAllowed == false ->
                    "Android still blocks installs from Covia. Choose Install update to review permission, or press Back."
                else -> "Android could not check install permission. Choose Install update to try again."
            }
            it.copy(message = message)
        }
    }

    private fun installSourceAllowed(): Boolean? = try {
        // Before API 26 there is no per-app install permission to query, so installs count as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.packageManager.canRequestPackageInstalls() else true
    } catch (_: Exception) { null }

    private fun recordInstallHandoff(
        phase: String, sourceAllowed: Boolean?, step: UpdateInstallStep?, intent: Intent?
    ) {
        // If resolving the intent fails, the log shows "none".
        val resolvedActivity = runCatching {
            intent?.resolveActivity(context.packageManager)?.flattenToShortString()
        }.getOrNull()
        Log.i(
            "CoviaUpdateInstall",
            "phase=$phase package=${context.packageName} installed=$installedCode target=${state.value.release?.code} " +
                "uid=${Process.myUid()} user=${Process.myUserHandle()} sourceAllowed=${sourceAllowed ?: "unknown"} " +
                "step=${step?.name ?: "none"} resolved=${resolvedActivity ?: "none"}")
    }

    /**
     * Missing required keys make getString or getLong throw. releaseNotes falls back to a default
     * text, and validated() applies the release's own checks.
     */
    private fun parse(text: String): UpdateRelease {
        val json = JSONObject(text)
        return UpdateRelease(
            json.getString("packageName"),
            json.getString("version"),
            json.getLong("versionCode"),
            json.getString("downloadUrl"),
            json.getString("sha256"),
            json.optString("releaseNotes", "No release notes were supplied.")).validated()
    }

    private fun <T> request(url: String, block: (HttpURLConnection) -> T): T {
        // Stored in the field so cancel() can disconnect it from another thread.
        val connection = (URL(url).openConnection() as HttpURLConnection).also { this.connection = it }
        try {
            // With redirects off, a 3xx response fails the 200 check below instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Asks for the body without compression, so the bytes read and the content length
            // refer to the same body that is hashed.
            connection.setRequestProperty("Accept-Encoding", "identity")
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "Update server unavailable." }
            return block(connection)
        } finally {
            connection.disconnect()
            // Clears the field only if no newer request has replaced it.
            if (this.connection === connection) this.connection = null
        }
    }

    /**
     * Throws unless the archive parses, its package name, version code and version name match the
     * release, and both the archive and the installed app are signed by exactly the set
     * {UPDATE_SIGNER}. An unreadable archive gives IllegalStateException, and a mismatch gives
     * IllegalArgumentException.
     */
    private fun verifyArchive(file: File, release: UpdateRelease) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archived = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: error("Invalid APK")
        require(archived.packageName == UPDATE_PACKAGE &&
            archived.versionCode() == release.code && archived.versionName == release.version)
        require(archived.signerDigests() == setOf(UPDATE_SIGNER))
        val installedArchive = context.packageManager.getPackageInfo(context.packageName, flags)
        require(installedArchive.signerDigests() == setOf(UPDATE_SIGNER))
    }

    /**
     * Lowercase hex SHA-256 of each signer certificate's bytes. Missing signing data gives an
     * empty set, which never equals the one-element expected set.
     */
    private fun PackageInfo.signerDigests(): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            signatures
        } ?: emptyArray()
        return signers.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * From API 28 longVersionCode is used. Older releases widen the int versionCode.
     */
    private fun PackageInfo.versionCode() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    companion object {
        @Volatile private var instance: CoviaUpdater? = null
        // Double-checked locking on the volatile field. Passing applicationContext keeps the
        // singleton from holding on to an Activity.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: CoviaUpdater(context.applicationContext).also { instance = it }
        }
    }
}

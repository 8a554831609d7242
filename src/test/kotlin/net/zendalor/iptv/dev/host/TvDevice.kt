/*
 * The television's own parts that the app asks for and Robolectric's host lacks: external storage with
 * its Downloads folder (the media store's Downloads collection keeps each entry as a file under its
 * display name, as a device's media provider does), the system's all-files-access page, and a speech
 * recognition service. AppDriver sets them up before each launch; the start command and the tests that
 * run the app share them.
 */
package net.zendalor.iptv.dev.host

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognitionService
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

object TvDevice {
    /** The intents of the all-files-access page, which [AllFilesAccessPage] answers. */
    val ALL_FILES_ACCESS = setOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)

    /**
     * External storage at [storage] (its Downloads in `Download/`), all-files access not yet switched on, the
     * access page and the speech service listed in the package manager.
     */
    fun prepare(storage: File) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        File(storage, Environment.DIRECTORY_DOWNLOADS).mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        setAllFilesAccess(context, AppOpsManager.MODE_DEFAULT)
        Robolectric.setupContentProvider(TvMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(context.packageManager).apply {
            val page = ComponentName(context, AllFilesAccessPage::class.java)
            addActivityIfNotPresent(page)
            addIntentFilterForActivity(page, IntentFilter(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply { addDataScheme("package") })
            addIntentFilterForActivity(page, IntentFilter(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            val speech = ComponentName("com.google.android.katniss", "com.google.android.katniss.search.RecognitionService")
            addServiceIfNotPresent(speech)
            addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    internal fun setAllFilesAccess(context: Context, mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)
}

/** The system's all-files-access page: the person switches access on for the app and comes back. */
class AllFilesAccessPage : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TvDevice.setAllFilesAccess(this, AppOpsManager.MODE_ALLOWED)
        setResult(RESULT_OK)
        finish()
    }
}

/** The media store's Downloads: an inserted entry is the file `<RELATIVE_PATH>/<DISPLAY_NAME>` of external storage. */
class TvMediaStore : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS
        val file = File(File(Environment.getExternalStorageDirectory(), folder).apply { mkdirs() }, name)
        if (!file.createNewFile()) return null
        files += file
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        if (files.getOrNull(ContentUris.parseId(uri).toInt() - 1)?.delete() == true) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

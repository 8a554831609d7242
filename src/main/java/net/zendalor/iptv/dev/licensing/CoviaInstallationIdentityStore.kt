/*
 * Connects the store to Android: the identity lives under the no-backup files directory, is keyed
 * by the package name, and each record is backed by an AtomicFile.
 */
package net.zendalor.iptv.dev.licensing

import android.content.Context
import android.util.AtomicFile

class CoviaInstallationIdentityStore(context: Context) {
    private val application = context.applicationContext
    private val store = InstallationIdentityStore(
        noBackupDirectory = application.noBackupFilesDir,
        applicationId = application.packageName,
        recordFactory = { file ->
            val atomic = AtomicFile(file)
            object : IdentityRecordFile {
                // Reads go through readBounded, so an oversized record fails instead of being
                // loaded whole.
                override fun read(): ByteArray = atomic.openRead().use(InstallationIdentityProtocol::readBounded)

                override fun writeAtomic(bytes: ByteArray) {
                    val stream = atomic.startWrite()
                    try {
                        stream.write(bytes)
                        atomic.finishWrite(stream)
                    } catch (error: Exception) {
                        // failWrite discards the partial write so the earlier record is kept, then
                        // the error propagates.
                        atomic.failWrite(stream)
                        throw error
                    }
                }
            }
        },
    )

    fun getOrCreate(): InstallationIdentity = store.getOrCreate()
}

/*
 * Returns the single identity for this installation and creates it only on first use. A
 * process-wide monitor and a lock on a sibling ".lock" file serialise the work. Any record that
 * may exist is decoded. A new random record is written only when this call created the directory.
 */
package net.zendalor.iptv.dev.licensing

import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom

/**
 * Owns one immutable identifier. Missing or corrupt identity fails closed;
 * this class never synthesizes a replacement when evidence may exist.
 */
class InstallationIdentityStore(
    private val noBackupDirectory: File,
    private val applicationId: String,
    private val recordFactory: (File) -> IdentityRecordFile,
    private val fillRandom: (ByteArray) -> Unit = SecureRandom()::nextBytes,
) {
    private companion object {
        val processLock = Any()
    }

    init {
        require(InstallationIdentityProtocol.validApplicationId(applicationId))
    }

    /**
     * The shared monitor is needed because a second overlapping FileChannel lock in the same JVM
     * throws instead of waiting.
     */
    fun getOrCreate(): InstallationIdentity = synchronized(processLock) {
        try {
            check(noBackupDirectory.isDirectory)
            val directory = File(noBackupDirectory, InstallationIdentityProtocol.DIRECTORY)
            val created = directory.mkdir()
            check(created || directory.isDirectory)

            val record = File(directory, InstallationIdentityProtocol.RECORD)
            RandomAccessFile(File(directory, "${InstallationIdentityProtocol.RECORD}.lock"), "rw").use { lock ->
                lock.channel.lock().use {
                    val atomic = recordFactory(record)
                    // A leftover ".bak" sibling counts as evidence, so the store decodes rather
                    // than generating a new identity.
                    val recordMayExist = record.exists() ||
                        File(record.path + ".bak").exists()
                    if (recordMayExist) {
                        return@synchronized InstallationIdentityProtocol.decode(applicationId, atomic.read())
                    }

                    // If the directory already existed but has no record, the call fails instead
                    // of minting a new identity.
                    check(created)
                    val raw = ByteArray(32)
                    try {
                        fillRandom(raw)
                        val identifier = InstallationIdentityProtocol.identifier(raw)
                        atomic.writeAtomic(
                            InstallationIdentityProtocol.encode(applicationId, identifier),
                        )
                        // Reading the record back confirms that the bytes on disk decode to the
                        // identifier just generated.
                        val decoded = InstallationIdentityProtocol.decode(applicationId, atomic.read())
                        check(decoded.identifier == identifier)
                        decoded
                    } finally {
                        raw.fill(0)
                    }
                }
            }
        } catch (error: Exception) {
            // Every failure, require and check included, becomes this one exception, and the cause
            // is not kept.
            throw InstallationIdentityUnavailableException()
        }
    }
}

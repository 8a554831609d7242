/*
 * Reads a record, and replaces it atomically.
 */
package net.zendalor.iptv.dev.licensing

interface IdentityRecordFile {
    fun read(): ByteArray
    fun writeAtomic(bytes: ByteArray)
}

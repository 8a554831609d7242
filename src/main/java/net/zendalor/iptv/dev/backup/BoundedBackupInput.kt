/*
 * Reads a backup stream into memory, allowing at most MAX_BACKUP_BYTES (4 MiB) and rejecting
 * anything longer.
 */
package net.zendalor.iptv.dev.backup

import java.io.InputStream

internal const val MAX_BACKUP_BYTES = 4 * 1024 * 1024

internal fun readBackupInput(input: InputStream): ByteArray {
    val buffer = ByteArray(MAX_BACKUP_BYTES)
    var offset = 0
    while (offset < MAX_BACKUP_BYTES) {
        val read = input.read(buffer, offset, MAX_BACKUP_BYTES - offset)
        // An early end of stream returns only the bytes read, via copyOf.
        if (read < 0) return buffer.copyOf(offset)
        // A zero-length read is not end of stream; fall back to a single-byte read.
        if (read == 0) {
            val value = input.read()
            if (value < 0) return buffer.copyOf(offset)
            buffer[offset] = value.toByte()
            offset++
        } else offset += read
    }
    // The buffer is exactly full, so any further byte means too large; a stream of exactly
    // 4,194,304 bytes is accepted.
    require(input.read() == -1) { "That file is too large to be a Covia backup." }
    return buffer
}

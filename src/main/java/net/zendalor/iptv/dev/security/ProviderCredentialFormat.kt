/*
 * Parses decrypted credential bytes for a backup and accepts only a plain Xtream login. Any other
 * failure becomes a BackupCredentialFormatException. The base record holds two modified-UTF
 * strings and a flagged optional server. Any trailing bytes must form exactly one extended record
 * that names XTREAM and has all three optional fields absent.
 */
package net.zendalor.iptv.dev.security

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import net.zendalor.iptv.dev.provider.ProviderCredentials

private const val UNREADABLE_BACKUP_CREDENTIAL =
    "A saved TV Service login could not be read. No complete backup was created. Your current setup was kept."
private const val UNSUPPORTED_BACKUP_FORMAT =
    "A saved TV Service uses a credential format this backup build cannot preserve. " +
        "No complete backup was created. Your current setup was kept."

internal fun readXtreamCredentialsForBackup(bytes: ByteArray): ProviderCredentials =
    try {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val username = input.readUTF()
            val password = input.readUTF()
            val serverOverride = if (input.readBoolean()) input.readUTF() else null
            val credentials = ProviderCredentials(username, password, serverOverride)

            // Extended records are only accepted when they describe a plain Xtream login.
            if (input.available() != 0) {
                val providerType = input.readUTF()
                val genericUsername = input.readOptionalText()
                val genericPassword = input.readOptionalText()
                val genericServerOverride = input.readOptionalText()
                // Bytes left after the extended record, or any generic field that is set, are data
                // this reader would drop. So the backup is refused rather than trimmed.
                if (
                    input.available() != 0 ||
                    providerType != "XTREAM" ||
                    genericUsername != null ||
                    genericPassword != null ||
                    genericServerOverride != null
                ) {
                    throw BackupCredentialFormatException(UNSUPPORTED_BACKUP_FORMAT)
                }
            }
            credentials
        }
    } catch (exception: BackupCredentialFormatException) {
        throw exception
    } catch (exception: Exception) {
        // Truncated input (EOFException) and malformed modified UTF both end up here.
        throw BackupCredentialFormatException(UNREADABLE_BACKUP_CREDENTIAL)
    }

/**
 * Reads a presence flag, then reads the string only when the flag is true.
 */
private fun DataInputStream.readOptionalText(): String? =
    if (readBoolean()) readUTF() else null

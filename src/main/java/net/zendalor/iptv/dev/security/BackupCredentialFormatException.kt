/*
 * Separate IllegalArgumentException subtype for backup credential errors, so callers can rethrow
 * it unchanged.
 */
package net.zendalor.iptv.dev.security

class BackupCredentialFormatException(message: String) : IllegalArgumentException(message)

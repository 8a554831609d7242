/*
 * Restore failure; previousSetupRestored chooses between a reassuring message and a warning to
 * preserve device data.
 */
package net.zendalor.iptv.dev.backup

class BackupRestoreException(val previousSetupRestored: Boolean) : Exception(
    if (previousSetupRestored) {
        "Covia couldn't apply that backup. Your previous setup was restored."
    } else {
        "Backup restore and recovery did not complete. Stop using restore and preserve this device's data for recovery."
    },
)

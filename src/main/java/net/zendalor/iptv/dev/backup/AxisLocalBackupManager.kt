/*
 * Creates and restores a backup file of the saved TV services, their credentials and their
 * settings through a content URI. createBackup takes a snapshot of the registry, the credential
 * store and the settings, encodes it with BackupFileCodec and checks that the inputs did not
 * change meanwhile. It then writes the bytes and reads them back to verify them. restoreBackup
 * decodes a file and hands applyRestore's single apply step and its list of undo steps to
 * applyBackupWithRollback. Both run on Dispatchers.IO and report every outcome as a Result, not by
 * throwing.
 */
package net.zendalor.iptv.dev.backup

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.security.SecureCredentialStore

class AxisLocalBackupManager(
    context: Context,
    private val tvServiceRegistry: TvServiceRegistry,
    private val settingsRepository: SettingsRepository,
    private val credentialStore: SecureCredentialStore,
) {
    /**
     * The application context is used for package info and the content resolver, so the manager
     * does not keep the caller's context alive.
     */
    private val appContext = context.applicationContext

    suspend fun createBackup(uri: Uri?): Result<String> = withContext(Dispatchers.IO) {
        try {
            val registry = tvServiceRegistry.exportBackupState()
            // The exception thrown here is caught by the catch below like any other failure, which
            // replaces its message.
            require(registry.services.isNotEmpty()) {
                "There is no saved TV Service to back up yet."
            }

            // Each service id maps to its stored credentials, which may be null for a service that
            // has none.
            val credentials = registry.services.associate { service ->
                service.serviceId to credentialStore.loadForBackup(service.serviceId)
            }
            // The EPG scope of each service is built from its credentials after
            // normalizeEmptyBackupCredentials, and a null result gives that service a null scope.
            val epgScope = credentials.mapValues { (_, value) ->
                value
                    .normalizeEmptyBackupCredentials()
                    ?.let(::buildEpgAccountScope)
            }
            val settings = settingsRepository.exportBackupState(epgScope)
            val appVersion = appContext.packageManager
                .getPackageInfo(appContext.packageName, 0)
                .versionName
            val bytes = BackupFileCodec.encode(
                DecodedBackup(
                    registry = registry,
                    credentials = credentials,
                    settings = settings,
                    createdAtEpochMillis = System.currentTimeMillis(),
                    appVersionName = appVersion,
                )
            )

            // All three sources are read again and compared by equality with what was just
            // encoded. If a service was edited during encoding, require fails before the
            // destination is opened, so no file is written.
            val stableInputUnchanged = registry == tvServiceRegistry.exportBackupState() &&
                credentials == registry.services.associate { service ->
                    service.serviceId to credentialStore.loadForBackup(service.serviceId)
                } &&
                settings == settingsRepository.exportBackupState(epgScope)
            require(stableInputUnchanged) {
                "Configuration changed during backup. No verified backup was created."
            }

            // A null stream from the resolver becomes an error, which ends in the generic failure
            // result.
            appContext.contentResolver.openOutputStream(checkNotNull(uri), "wt")?.use { output ->
                output.write(bytes)
                output.flush()
            } ?: error("Backup destination unavailable")

            // The written file is read back through a fresh stream, so verifyReadBack compares the
            // encoded bytes with what the provider actually stored.
            val written = appContext.contentResolver.openInputStream(checkNotNull(uri))?.use { input ->
                readBackupInput(input)
            } ?: error("Backup read-back unavailable")
            BackupFileCodec.verifyReadBack(bytes, written)

            Result.success("Backup created and verified • ${registry.services.size} TV Services")
        } catch (e: Exception) {
            // Every failure, including the two require checks, collapses into this one message,
            // and the original exception is dropped.
            Result.failure(
                Exception(
                    "Covia couldn't create and verify a complete backup. Your saved setup was not changed.",
                ),
            )
        }
    }

    suspend fun restoreBackup(uri: Uri): Result<String> = withContext(Dispatchers.IO) {
        try {
            val bytes = appContext.contentResolver.openInputStream(uri)?.use { input ->
                readBackupInput(input)
            } ?: error("Backup unavailable")
            val decoded = BackupFileCodec.decode(bytes)
            applyRestore(decoded)
            Result.success("Backup restored • ${decoded.registry.services.size} TV Services")
        } catch (e: BackupRestoreException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(
                Exception(
                    "That backup couldn't be restored. It may be damaged, incomplete or an unsupported older format. " +
                        "Your current setup was not changed.",
                ),
            )
        }
    }

    @Throws(BackupRestoreException::class)
    private suspend fun applyRestore(decoded: DecodedBackup) {
        // The rollback snapshot is what the undo steps restore. The portable export below is used
        // only to find services that the backup no longer contains.
        val previousRegistry = tvServiceRegistry.snapshotForRollback()
        val portableRegistry = tvServiceRegistry.exportBackupState()
        val previousCredentials = previousRegistry.services.associate { service ->
            service.serviceId to credentialStore.loadForBackup(service.serviceId)
        }
        // A scope is built only when the username and genericServerOverride are both non-blank,
        // and otherwise it is null. The same rule is used for nextScopes.
        val previousScopes = previousCredentials.mapValues { (_, credentials) ->
            credentials
                ?.takeIf { it.username.isNotBlank() && it.genericServerOverride?.isNotBlank() == true }
                ?.let(::buildEpgAccountScope)
        }
        // These are the current settings, exported under the current scopes, so the rollback can
        // put them back.
        val previousSettings = settingsRepository.exportBackupState(previousScopes)
        // These are the scopes the restored settings will live under. The rollback passes them as
        // the current scopes when it puts previousSettings back.
        val nextScopes = decoded.registry.services.associate { service ->
            val credentials = decoded.credentials[service.serviceId]
            service.serviceId to credentials
                ?.takeIf { it.username.isNotBlank() && it.genericServerOverride?.isNotBlank() == true }
                ?.let(::buildEpgAccountScope)
        }
        // The credentials under the fixed "generic_xtream" key are captured so the last undo step
        // can put them back after the apply step clears that key.
        val previousLegacy = credentialStore.loadForBackup("generic_xtream")

        applyBackupWithRollback(
            listOf<suspend () -> Unit>(
                {
                    // Backed-up credentials are saved before the registry is replaced. Null
                    // entries are skipped here and cleared further down.
                    decoded.credentials.forEach { (serviceId, credentials) ->
                        credentials?.let { credentialStore.save(serviceId, it) }
                    }
                    tvServiceRegistry.replaceFromBackup(decoded.registry)
                    // The first argument is the scope set currently in effect, and the second is
                    // the state to install. The rollback at 147 mirrors this call.
                    settingsRepository.replaceBackupState(previousScopes, decoded.settings)

                    // Clear credentials that the restored registry no longer references,
                    // restored services without credentials, and the legacy key.
                    val restoredServiceIds = decoded.registry.services
                        .mapTo(linkedSetOf(), TvServiceRecord::serviceId)
                    // For example, if the current services are A and B and the backup holds B and
                    // C, with no credentials for C, then A is cleared here, C is cleared next, and
                    // then the legacy key is cleared.
                    portableRegistry.services
                        .filter { it.serviceId !in restoredServiceIds }
                        .forEach { credentialStore.clear(it.serviceId) }
                    decoded.registry.services
                        .filter { decoded.credentials[it.serviceId] == null }
                        .forEach { credentialStore.clear(it.serviceId) }
                    credentialStore.clear("generic_xtream")
                },
            ),
            buildList<suspend () -> Unit> {
                // Restore the previous registry and settings, then every credential that
                // the restore may have touched, and finally the legacy key.
                add { tvServiceRegistry.restoreRollbackSnapshot(previousRegistry) }
                add { settingsRepository.replaceBackupState(nextScopes, previousSettings) }
                (decoded.registry.services
                    .mapTo(linkedSetOf(), TvServiceRecord::serviceId) +
                    previousCredentials.keys)
                    .forEach { serviceId ->
                        add {
                            // The loop runs over the union of the restored and previous ids. An id
                            // that had credentials before gets them back, and an id new in the
                            // backup, such as C, is cleared.
                            val credentials = previousCredentials[serviceId]
                            if (credentials != null) {
                                credentialStore.save(serviceId, credentials)
                            } else {
                                credentialStore.clear(serviceId)
                            }
                        }
                    }
                add {
                    // The legacy key returns to its previous value, or stays cleared if it had
                    // none.
                    if (previousLegacy != null) {
                        credentialStore.save("generic_xtream", previousLegacy)
                    } else {
                        credentialStore.clear("generic_xtream")
                    }
                }
            },
        )
    }

    companion object {
        /**
         * This is the generic binary type, so the document picker does not filter by content.
         */
        const val BACKUP_MIME_TYPE = "application/octet-stream"
        const val BACKUP_FILE_EXTENSION = "axisbackup"
    }
}

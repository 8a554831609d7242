/*
 * Keeps the list of TV services as one JSON string in private shared preferences, together with
 * the default service id and the next creation ordinal. Every public method reads the whole state
 * through readState, builds a changed copy and writes it back through writeState, so no state is
 * cached in memory and each call sees the latest saved value. Each new service takes the codename
 * at its creation ordinal from a fixed list of twelve. Ordinary edits never lower the ordinal
 * counter, which caps how many services can be created. Backup export, backup import and rollback
 * share TvServiceRegistryBackupState, and transfer appends check the stored JSON strictly both
 * before and after writing.
 */
package net.zendalor.iptv.dev.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the preferences file is taken from the Context; the Context itself is not kept.
 */
class TvServiceRegistry(
    context: Context,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Services come back ordered by createdOrdinal because decodeState sorts them; an unreadable
     * stored value yields an empty list.
     */
    fun services(): List<TvServiceRecord> = readState().services

    /**
     * Falls back to the first service when the stored default id matches nothing, and returns null
     * only when there are no services.
     */
    fun defaultService(): TvServiceRecord? {
        val state = readState()
        return state.services.firstOrNull { it.serviceId == state.defaultServiceId }
            ?: state.services.firstOrNull()
    }

    fun find(serviceId: String): TvServiceRecord? =
        readState().services.firstOrNull { it.serviceId == serviceId }

    // Fails if the stored registry is not exactly what decoding yields, so nothing is silently dropped.
    internal fun transferSnapshot(): TvServiceRegistryBackupState {
        // With nothing saved yet, the snapshot is the empty default state with nextOrdinal 0.
        val raw = prefs.getString(KEY_REGISTRY_JSON, null)
        val state =
            if (raw == null) {
                RegistryState()
            } else {
                val root = JSONObject(raw)
                // Accepts schema versions 1 and 2; getInt throws when the field is missing, so
                // such a value fails here instead of being decoded leniently.
                check(root.getInt("schemaVersion") in 1..SCHEMA_VERSION)
                val array = root.getJSONArray("services")
                // decodeState skips entries that are not objects or that have a blank id or
                // codename, so comparing counts on the next line catches any entry that decoding
                // would drop.
                val decoded = decodeState(raw)
                check(array.length() == decoded.services.size)
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // getString throws on missing keys, and this catches whitespace-only names
                    // that decodeState would trim and replace with the fallback label; an item
                    // without createdOrdinal defaults to its array index, as it does in
                    // decodeState.
                    check(
                        item.getString("serviceId").isNotBlank() &&
                            item.getString("internalCodename").isNotBlank() &&
                            item.getString("displayName").isNotBlank() &&
                            item.optInt("createdOrdinal", index) >= 0,
                    )
                }
                // Ids, codenames and ordinals must each be unique across all entries, or later
                // lookups by any of them would be ambiguous.
                check(decoded.services.distinctBy { it.serviceId }.size == array.length())
                check(decoded.services.distinctBy { it.internalCodename }.size == array.length())
                check(decoded.services.distinctBy { it.createdOrdinal }.size == array.length())
                // decodeState swaps an unknown default for the first service; this rejects that
                // substitution, so the snapshot carries the stored default unchanged.
                check(
                    root.isNull("defaultServiceId") ||
                        root.getString("defaultServiceId") == decoded.defaultServiceId,
                )
                decoded
            }
        // nextOrdinalForRollback carries the stored counter, so appendTransferred can continue
        // numbering from it.
        return TvServiceRegistryBackupState(
            services = state.services,
            defaultServiceId = state.defaultServiceId,
            nextOrdinalForRollback = state.nextOrdinal,
        )
    }

    /**
     * Appends transferred services, each given as an id and display-name pair, to the snapshot the
     * caller took earlier, and makes defaultId the default. persistCredentials runs between two
     * snapshot checks, so the registry is written only if nothing else changed it in the meantime.
     */
    internal fun appendTransferred(
        expected: TvServiceRegistryBackupState,
        additions: List<Pair<String, String>>,
        defaultId: String,
        persistCredentials: () -> Unit,
    ) {
        // The caller's snapshot must still match what is stored, otherwise the method throws
        // before anything is written.
        check(transferSnapshot() == expected) { "Saved TV services changed." }
        val startOrdinal = checkNotNull(expected.nextOrdinalForRollback)
        // Ensures every new ordinal has a codename: with 12 codenames and 3 additions,
        // startOrdinal may be at most 9, giving ordinals 9, 10 and 11.
        check(startOrdinal in 0..(INTERNAL_CODENAMES.size - additions.size)) { "TV service limit reached." }
        // Transferred services get no connection limit and consecutive ordinals starting at the
        // stored counter.
        val added =
            additions.mapIndexed { offset, (id, name) ->
                TvServiceRecord(
                    id,
                    INTERNAL_CODENAMES[startOrdinal + offset],
                    name,
                    connectionLimit = null,
                    createdOrdinal = startOrdinal + offset,
                )
            }
        val services = expected.services + added
        // Rejects additions whose ids or codenames clash with existing services, and requires
        // defaultId to name one of the combined services.
        check(
            services.map(TvServiceRecord::serviceId).distinct().size == services.size &&
                services.map(TvServiceRecord::internalCodename).distinct().size == services.size &&
                services.isNotEmpty() &&
                services.any { it.serviceId == defaultId },
        )
        val state =
            RegistryState(
                services = services,
                defaultServiceId = defaultId,
                nextOrdinal = startOrdinal + additions.size,
            )
        // Credentials are saved before the registry, so an exception from persistCredentials
        // leaves the registry unchanged; the recheck afterwards detects registry changes made
        // meanwhile.
        persistCredentials()
        check(transferSnapshot() == expected) { "Saved TV services changed." }
        val editor = prefs.edit()
        if (additions.isNotEmpty() || defaultId != expected.defaultServiceId) {
            editor.putString(KEY_REGISTRY_JSON, encodeState(state))
        }
        // commit is used instead of apply, so a failed disk write shows up here as an exception.
        check(editor.commit()) { "TV service registry could not be saved." }
        // Reads back through the strict snapshot and compares it with the intended state,
        // confirming that the saved JSON decodes to exactly these services, default and counter.
        check(transferSnapshot() == TvServiceRegistryBackupState(services, defaultId, state.nextOrdinal)) {
            "Restored TV services could not be verified."
        }
    }

    /**
     * Returns the first existing service. On an empty registry it creates one with ordinal 0, the
     * first codename and the fallback label, and makes it the default.
     */
    fun ensureFirstService(): TvServiceRecord {
        val state = readState()
        // When services exist but none is marked as default, the first one is recorded as the
        // default before it is returned.
        state.services.firstOrNull()?.let { existing ->
            val defaultId = state.defaultServiceId ?: existing.serviceId
            if (state.defaultServiceId == null) {
                writeState(state.copy(defaultServiceId = defaultId))
            }
            return existing
        }
        val service =
            TvServiceRecord(
                serviceId = UUID.randomUUID().toString(),
                internalCodename = FIRST_SERVICE_CODENAME,
                displayName = LEGACY_MIGRATION_LABEL,
                connectionLimit = null,
                createdOrdinal = 0,
            )
        // nextOrdinal becomes 1, so the next createService takes the second codename.
        writeState(
            RegistryState(
                services = listOf(service),
                defaultServiceId = service.serviceId,
                nextOrdinal = 1,
            ),
        )
        return service
    }

    fun createService(
        displayName: String,
        connectionLimit: Int,
    ): TvServiceRecord {
        // Trims, then cuts to 40 characters; a name of only spaces becomes blank and is rejected
        // below.
        val name = displayName.trim().take(MAX_DISPLAY_NAME_LENGTH)
        require(name.isNotBlank()) { "TV Service name cannot be blank." }
        val state = readState()
        // Takes the larger of the stored counter and one past the highest existing ordinal, so a
        // lagging counter cannot reuse an ordinal: ordinals 0 and 4 with nextOrdinal 2 give 5.
        // Removed services never lower the counter, so their codenames are not handed out again.
        val ordinal = state.nextOrdinal.coerceAtLeast((state.services.maxOfOrNull { it.createdOrdinal } ?: -1) + 1)
        // An ordinal of 12 or more has no codename, which caps the registry at twelve creations.
        require(ordinal < INTERNAL_CODENAMES.size) { "Covia TV Service limit reached." }
        val service =
            TvServiceRecord(
                serviceId = UUID.randomUUID().toString(),
                internalCodename = INTERNAL_CODENAMES[ordinal],
                displayName = name,
                connectionLimit = connectionLimit.coerceIn(MIN_CONNECTION_LIMIT, MAX_CONNECTION_LIMIT),
                createdOrdinal = ordinal,
            )
        // The new service becomes the default only when none was set; the counter moves past the
        // ordinal just used.
        writeState(
            state.copy(
                services = (state.services + service).sortedBy { it.createdOrdinal },
                defaultServiceId = state.defaultServiceId ?: service.serviceId,
                nextOrdinal = ordinal + 1,
            ),
        )
        return service
    }

    /**
     * Returns false for an unknown id without writing. nextOrdinal is left as it is, so the
     * removed ordinal stays used.
     */
    fun removeService(serviceId: String): Boolean {
        val state = readState()
        if (state.services.none { it.serviceId == serviceId }) return false
        val remaining = state.services.filterNot { it.serviceId == serviceId }
        // The default moves only when the default itself is removed, going to the lowest-ordinal
        // remaining service, or to null when none remain.
        val nextDefault =
            when {
                state.defaultServiceId != serviceId -> state.defaultServiceId
                remaining.isNotEmpty() -> remaining.first().serviceId
                else -> null
            }
        writeState(state.copy(services = remaining, defaultServiceId = nextDefault))
        return true
    }

    fun renameService(
        serviceId: String,
        displayName: String,
    ): TvServiceRecord? {
        val name = displayName.trim().take(MAX_DISPLAY_NAME_LENGTH)
        // A blank name leaves the service untouched and returns its current record, or null if the
        // id is unknown.
        if (name.isBlank()) return find(serviceId)
        val state = readState()
        var renamed: TvServiceRecord? = null
        // renamed is set only on an id match, so a write happens only for a known id.
        val updated = state.services.map { service ->
            if (service.serviceId == serviceId) service.copy(displayName = name).also { renamed = it } else service
        }
        renamed?.let { writeState(state.copy(services = updated)) }
        return renamed
    }

    fun setConnectionLimit(
        serviceId: String,
        connectionLimit: Int?,
    ): TvServiceRecord? {
        // Null clears the limit; other values are clamped into 1 to 99.
        val normalized = connectionLimit?.coerceIn(MIN_CONNECTION_LIMIT, MAX_CONNECTION_LIMIT)
        val state = readState()
        var changed: TvServiceRecord? = null
        val updated = state.services.map { service ->
            if (service.serviceId == serviceId) service.copy(connectionLimit = normalized).also { changed = it } else service
        }
        changed?.let { writeState(state.copy(services = updated)) }
        return changed
    }

    /**
     * Applies a rename and a limit change in one write; a blank name skips both, including the
     * limit.
     */
    fun updateService(
        serviceId: String,
        displayName: String,
        connectionLimit: Int?,
    ): TvServiceRecord? {
        val name = displayName.trim().take(MAX_DISPLAY_NAME_LENGTH)
        if (name.isBlank()) return find(serviceId)
        val normalized = connectionLimit?.coerceIn(MIN_CONNECTION_LIMIT, MAX_CONNECTION_LIMIT)
        val state = readState()
        var changed: TvServiceRecord? = null
        val updated = state.services.map { service ->
            if (service.serviceId == serviceId) {
                service.copy(displayName = name, connectionLimit = normalized).also { changed = it }
            } else {
                service
            }
        }
        changed?.let { writeState(state.copy(services = updated)) }
        return changed
    }

    /**
     * Stores account details reported for a service. A value that fails its check is stored as
     * null, replacing the earlier value rather than keeping it.
     */
    fun updateProviderAccountMetadata(
        serviceId: String,
        status: String?,
        expirationEpochSeconds: Long?,
        maxConnections: Int?,
        activeConnections: Int?,
    ): TvServiceRecord? {
        val normalizedStatus = status?.trim()?.takeIf { it.isNotBlank() }
        val normalizedExpiration = expirationEpochSeconds?.takeIf { it > 0L }
        // Unlike the user-facing setters, an out-of-range maximum is discarded rather than
        // clamped, so 150 becomes null.
        val normalizedMaxConnections =
            maxConnections?.takeIf { it in MIN_CONNECTION_LIMIT..MAX_CONNECTION_LIMIT }
        val normalizedActiveConnections = activeConnections?.takeIf { it >= 0 }
        val state = readState()
        var changed: TvServiceRecord? = null
        val updated = state.services.map { service ->
            if (service.serviceId == serviceId) {
                service.copy(
                    connectionLimit = normalizedMaxConnections ?: service.connectionLimit,
                    providerAccountStatus = normalizedStatus,
                    providerExpirationEpochSeconds = normalizedExpiration,
                    providerMaxConnections = normalizedMaxConnections,
                    providerActiveConnections = normalizedActiveConnections,
                    providerMetadataUpdatedAtEpochMillis = System.currentTimeMillis(),
                ).also { changed = it }
            } else {
                service
            }
        }
        changed?.let { writeState(state.copy(services = updated)) }
        return changed
    }

    /**
     * Returns false and writes nothing when the id is unknown.
     */
    fun setDefaultService(serviceId: String): Boolean {
        val state = readState()
        if (state.services.none { it.serviceId == serviceId }) return false
        writeState(state.copy(defaultServiceId = serviceId))
        return true
    }

    /**
     * Lenient counterpart of transferSnapshot: it goes through readState, so a corrupt stored
     * value yields an empty snapshot instead of an exception, and provider metadata is kept.
     */
    fun snapshotForRollback(): TvServiceRegistryBackupState {
        val state = readState()
        return TvServiceRegistryBackupState(
            services = state.services,
            defaultServiceId = state.defaultServiceId,
            nextOrdinalForRollback = state.nextOrdinal,
        )
    }

    /**
     * Rewrites the whole registry from a snapshot without checking its records; a default that is
     * no longer listed falls back to the lowest-ordinal service.
     */
    fun restoreRollbackSnapshot(snapshot: TvServiceRegistryBackupState) {
        val restoredServices = snapshot.services.sortedBy { it.createdOrdinal }
        val restoredDefault =
            snapshot.defaultServiceId
                ?.takeIf { restoredServices.any { service -> service.serviceId == it } }
                ?: restoredServices.firstOrNull()?.serviceId
        writeState(
            RegistryState(
                services = restoredServices,
                defaultServiceId = restoredDefault,
                nextOrdinal = snapshot.nextOrdinalForRollback ?: ((restoredServices.maxOfOrNull { it.createdOrdinal } ?: -1) + 1),
            ),
        )
    }

    // Provider account metadata is left out of backups.
    fun exportBackupState(): TvServiceRegistryBackupState {
        // No counter is passed, so replaceFromBackup recomputes it from the ordinals on import.
        val state = readState()
        return TvServiceRegistryBackupState(
            services = state.services.map {
                it.copy(
                    providerAccountStatus = null,
                    providerExpirationEpochSeconds = null,
                    providerMaxConnections = null,
                    providerActiveConnections = null,
                    providerMetadataUpdatedAtEpochMillis = null,
                )
            },
            defaultServiceId = state.defaultServiceId,
        )
    }

    fun replaceFromBackup(backup: TvServiceRegistryBackupState) {
        // Checked before any per-record work, because more records than codenames could never have
        // been created here.
        require(backup.services.size <= INTERNAL_CODENAMES.size) { "Too many TV Services in backup." }
        // Records are sorted first, so checking stops at the first invalid record in ordinal
        // order; any failure throws before anything is written.
        val services =
            backup.services
                .sortedBy { it.createdOrdinal }
                .map { service ->
                    require(service.serviceId.isNotBlank()) { "Backup contains an invalid TV Service id." }
                    require(service.internalCodename.isNotBlank()) {
                        "Backup contains an invalid TV Service identity."
                    }
                    require(service.displayName.isNotBlank()) { "Backup contains an unnamed TV Service." }
                    require(service.createdOrdinal >= 0) { "Backup contains an invalid TV Service order." }
                    service.connectionLimit?.let { limit ->
                        require(limit in MIN_CONNECTION_LIMIT..MAX_CONNECTION_LIMIT) {
                            "Backup contains an invalid connection allowance."
                        }
                    }
                    // Names are trimmed and cut to 40 characters, and provider metadata is
                    // dropped, so an imported backup never carries account details.
                    service.copy(
                        displayName = service.displayName.trim().take(MAX_DISPLAY_NAME_LENGTH),
                        providerAccountStatus = null,
                        providerExpirationEpochSeconds = null,
                        providerMaxConnections = null,
                        providerActiveConnections = null,
                        providerMetadataUpdatedAtEpochMillis = null,
                    )
                }
        require(services.map { it.serviceId }.distinct().size == services.size) {
            "Backup contains duplicate TV Service ids."
        }
        require(services.map { it.internalCodename }.distinct().size == services.size) {
            "Backup contains duplicate TV Service identities."
        }
        require(services.map { it.createdOrdinal }.distinct().size == services.size) {
            "Backup contains duplicate TV Service order values."
        }
        // A missing or unknown default falls back to the lowest-ordinal service.
        val defaultServiceId =
            backup.defaultServiceId
                ?.takeIf { expectedId -> services.any { it.serviceId == expectedId } }
                ?: services.firstOrNull()?.serviceId
        writeState(
            RegistryState(
                services = services,
                defaultServiceId = defaultServiceId,
                nextOrdinal = (services.maxOfOrNull { it.createdOrdinal } ?: -1) + 1,
            ),
        )
    }

    /**
     * Missing and unparsable JSON both yield the empty state, so callers never see a decoding
     * error, and the next writeState overwrites the unreadable value.
     */
    private fun readState(): RegistryState {
        val json = prefs.getString(KEY_REGISTRY_JSON, null) ?: return RegistryState()
        return runCatching { decodeState(json) }.getOrElse {
            RegistryState()
        }
    }

    private fun writeState(state: RegistryState) {
        // apply writes in the background and reports no failure; only appendTransferred uses
        // commit.
        prefs.edit().putString(KEY_REGISTRY_JSON, encodeState(state)).apply()
    }

    /**
     * Writes services in ordinal order and always stamps the current schema version. Absent
     * optional values are stored as JSON null, so the isNull checks in decodeState turn them back
     * into null.
     */
    private fun encodeState(state: RegistryState): String {
        val services = JSONArray()
        state.services
            .sortedBy { it.createdOrdinal }
            .forEach { service ->
                services.put(
                    JSONObject()
                        .put("serviceId", service.serviceId)
                        .put("internalCodename", service.internalCodename)
                        .put("displayName", service.displayName)
                        .put("connectionLimit", service.connectionLimit ?: JSONObject.NULL)
                        .put("createdOrdinal", service.createdOrdinal)
                        .put("providerAccountStatus", service.providerAccountStatus ?: JSONObject.NULL)
                        .put("providerExpirationEpochSeconds", service.providerExpirationEpochSeconds ?: JSONObject.NULL)
                        .put("providerMaxConnections", service.providerMaxConnections ?: JSONObject.NULL)
                        .put("providerActiveConnections", service.providerActiveConnections ?: JSONObject.NULL)
                        .put("providerMetadataUpdatedAtEpochMillis", service.providerMetadataUpdatedAtEpochMillis ?: JSONObject.NULL),
                )
            }
        return JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("defaultServiceId", state.defaultServiceId ?: JSONObject.NULL)
            .put("nextOrdinal", state.nextOrdinal)
            .put("services", services)
            .toString()
    }

    /**
     * Lenient decoder: a bad entry never rejects the whole state; individual entries are dropped
     * or their fields repaired.
     */
    private fun decodeState(prefJson: String): RegistryState {
        val root = JSONObject(prefJson)
        val array = root.optJSONArray("services") ?: JSONArray()
        val services =
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object entries are skipped without any error.
                    val item = array.optJSONObject(index) ?: continue
                    val serviceId = item.optString("serviceId").trim()
                    val internalCodename = item.optString("internalCodename").trim()
                    val displayName = item.optString("displayName").trim()
                    // An entry without an ordinal takes its array position.
                    val createdOrdinal = item.optInt("createdOrdinal", index)
                    if (serviceId.isBlank() || internalCodename.isBlank()) continue
                    add(
                        TvServiceRecord(
                            serviceId = serviceId,
                            internalCodename = internalCodename,
                            displayName = displayName.ifBlank { LEGACY_MIGRATION_LABEL },
                            connectionLimit = if (item.isNull("connectionLimit")) {
                                null
                            } else {
                                // optInt yields 0 for non-numeric values, which is below the
                                // minimum and so becomes null, as do values outside 1 to 99.
                                item.optInt("connectionLimit").takeIf { it in MIN_CONNECTION_LIMIT..MAX_CONNECTION_LIMIT }
                            },
                            createdOrdinal = createdOrdinal,
                            providerAccountStatus = if (item.isNull("providerAccountStatus")) {
                                null
                            } else {
                                item.optString("providerAccountStatus").trim().takeIf { it.isNotBlank() }
                            },
                            providerExpirationEpochSeconds = if (item.isNull("providerExpirationEpochSeconds")) {
                                null
                            } else {
                                item.optLong("providerExpirationEpochSeconds").takeIf { it > 0L }
                            },
                            providerMaxConnections = if (item.isNull("providerMaxConnections")) {
                                null
                            } else {
                                item.optInt("providerMaxConnections").takeIf { it in MIN_CONNECTION_LIMIT..MAX_CONNECTION_LIMIT }
                            },
                            providerActiveConnections = if (item.isNull("providerActiveConnections")) {
                                null
                            } else {
                                item.optInt("providerActiveConnections").takeIf { it >= 0 }
                            },
                            providerMetadataUpdatedAtEpochMillis = if (item.isNull("providerMetadataUpdatedAtEpochMillis")) {
                                null
                            } else {
                                item.optLong("providerMetadataUpdatedAtEpochMillis").takeIf { it > 0L }
                            },
                        ),
                    )
                }
            }.sortedBy(TvServiceRecord::createdOrdinal)

        // An absent, blank or unknown default falls back to the lowest-ordinal service, so any
        // non-empty registry always decodes with a default.
        val defaultId =
            root.optString("defaultServiceId").takeIf { id ->
                id.isNotBlank() && services.any { it.serviceId == id }
            } ?: services.firstOrNull()?.serviceId
        // The stored counter is kept only if it is at least one past the highest ordinal: ordinals
        // 0 to 3 with a stored 2 give 4, and an absent counter also gives 4.
        val nextOrdinal =
            root.optInt("nextOrdinal", (services.maxOfOrNull { it.createdOrdinal } ?: -1) + 1)
                .coerceAtLeast((services.maxOfOrNull { it.createdOrdinal } ?: -1) + 1)
        return RegistryState(services = services, defaultServiceId = defaultId, nextOrdinal = nextOrdinal)
    }

    /**
     * Immutable picture of everything that is stored; the defaults describe a registry with
     * nothing saved.
     */
    private data class RegistryState(
        val services: List<TvServiceRecord> = emptyList(),
        val defaultServiceId: String? = null,
        val nextOrdinal: Int = 0,
    )

    private companion object {
        const val PREFS_NAME = "axis_tv_service_registry"
        /**
         * The key name is part of the stored format; with another name, existing registries would
         * read as empty.
         */
        const val KEY_REGISTRY_JSON = "registry_json_v1"
        /**
         * Written into every save; transferSnapshot accepts versions from 1 up to this value.
         */
        const val SCHEMA_VERSION = 2
        /**
         * Used for the first service and for decoded entries whose name is blank.
         */
        const val LEGACY_MIGRATION_LABEL = "TV Service 1"
        const val MAX_DISPLAY_NAME_LENGTH = 40
        const val MIN_CONNECTION_LIMIT = 1
        const val MAX_CONNECTION_LIMIT = 99

        /**
         * The index in this list equals createdOrdinal, so the list size limits how many services
         * can be created.
         */
        val INTERNAL_CODENAMES = listOf(
            "Astra",
            "Borealis",
            "Comet",
            "Draco",
            "Eclipse",
            "Fornax",
            "Gemini",
            "Helios",
            "Io",
            "Jupiter",
            "Kepler",
            "Luna",
        )
        val FIRST_SERVICE_CODENAME = INTERNAL_CODENAMES.first()
    }
}

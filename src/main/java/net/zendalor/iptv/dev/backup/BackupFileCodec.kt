/*
 * Encodes a TV-service settings backup as a fixed ASCII header followed by a strict JSON body, and
 * decodes and validates such bytes back into a DecodedBackup. The header carries the lowercase hex
 * SHA-256 of the JSON bytes, so decode checks the size, the header form and the hash before it
 * parses anything. Encode first checks that registry, settings and credentials describe the same
 * services. It then builds ordered maps, hashes the JSON and decodes its own output, so it never
 * returns bytes that decode would reject. Every failed check goes through invalid(), which throws
 * one IllegalArgumentException with the same message.
 */
package net.zendalor.iptv.dev.backup

import java.security.MessageDigest

import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.SettingsBackupState
import net.zendalor.iptv.dev.data.SettingsServiceBackupState
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistryBackupState
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.util.StrictJson

internal object BackupFileCodec {
    const val NOTICE = "This backup is not encrypted. Anyone with the file can read your TV service addresses, usernames and passwords. Keep it private."
    /**
     * The header is 13 chars for "AXISBACKUP/2\n", 7 for "SHA256:", 64 hex digits and 2 newlines,
     * which makes 86.
     */
    private const val HEADER_BYTES = 86

    fun encode(backup: DecodedBackup): ByteArray {
        val settingsByService = backup.settings.services.associateBy { it.serviceId }
        val registryIds = backup.registry.services.map { it.serviceId }.toSet()
        // associateBy keeps only one entry per serviceId, so a smaller map than the list reveals a
        // duplicate id; the key sets of registry, settings and credentials must all be equal.
        checkFormat(settingsByService.size == backup.settings.services.size && settingsByService.keys == registryIds)
        checkFormat(backup.credentials.keys == settingsByService.keys)

        // linkedMapOf keeps insertion order, so the map handed to StrictJson has a fixed key order
        // and services are listed by createdOrdinal.
        val root = linkedMapOf<String, Any?>(
            "schemaVersion" to 2L,
            "createdAtEpochMillis" to backup.createdAtEpochMillis,
            "appVersionName" to backup.appVersionName,
            "defaultServiceId" to backup.registry.defaultServiceId,
            "lastSuccessfulChannelId" to backup.settings.lastSuccessfulChannelId,
            "onboardingComplete" to backup.settings.onboardingComplete,
            "services" to backup.registry.services.sortedBy { it.createdOrdinal }.map { service ->
                val settings = settingsByService.getValue(service.serviceId)
                // The accountScope check below compares against the credentials as returned by
                // normalizeEmptyBackupCredentials, and a null result requires a null accountScope.
                val credentials = backup.credentials[service.serviceId].normalizeEmptyBackupCredentials()
                checkFormat(settings.accountScope == credentials?.let(::buildEpgAccountScope))
                linkedMapOf(
                    "serviceId" to service.serviceId,
                    "internalCodename" to service.internalCodename,
                    "displayName" to service.displayName,
                    "connectionLimit" to service.connectionLimit,
                    "createdOrdinal" to service.createdOrdinal,
                    "credentials" to credentials?.let {
                        // decode reads "server" with text(), so an override that is null, blank or
                        // padded makes the encode round trip fail.
                        linkedMapOf(
                            "server" to it.genericServerOverride,
                            "username" to it.username,
                            "password" to it.password
                        )
                    },
                    "myChannels" to linkedMapOf(
                        "ids" to settings.favoriteChannelIds.sorted(),
                        "order" to settings.favoriteChannelOrder,
                        "snaps" to settings.favoriteSnaps.entries.sortedBy { it.value }.map {
                            // Snaps are written sorted by slot, and favorite ids and hidden
                            // categories are sorted, so the same state always gives the same bytes
                            // and hash.
                            linkedMapOf("channelId" to it.key, "slot" to it.value)
                        }
                    ),
                    "categories" to linkedMapOf(
                        "hidden" to settings.categoryPersonalization.hiddenCategories.sorted(),
                        "customOrder" to settings.categoryPersonalization.customOrder,
                        "sortMode" to settings.categoryPersonalization.sortMode.name
                    )
                )
            }
        )

        // checkedJson turns any IllegalArgumentException from StrictJson into the uniform
        // invalid() error.
        val json = checkedJson { StrictJson.stringify(root) }.utf8()
        val hash = sha256(json)
        val bytes = "AXISBACKUP/2\nSHA256:$hash\n\n".toByteArray(Charsets.US_ASCII) + json
        // The whole file, header included, is capped at 4_194_304 bytes (4 MiB), the same bound
        // decode enforces.
        checkFormat(bytes.size <= 4_194_304)
        // The decoded result is discarded; this call only makes every decode rule apply to what
        // encode produces.
        decode(bytes)
        return bytes
    }

    fun decode(encoded: ByteArray): DecodedBackup {
        // There must be at least one body byte after the 86-byte header, and no more than
        // 4_194_304 bytes in total.
        checkFormat(encoded.size >= HEADER_BYTES + 1 && encoded.size < 4_194_304 + 1)
        val header = String(encoded.copyOfRange(0, HEADER_BYTES), Charsets.US_ASCII)
        // Only lowercase hex is accepted, which matches what sha256() produces.
        checkFormat(Regex("AXISBACKUP/2\\nSHA256:[0-9a-f]{64}\\n\\n").matches(header))
        val json = encoded.copyOfRange(HEADER_BYTES, encoded.size)
        // Chars 20 to 83 of the header are the 64 hash digits, and they are compared with the hash
        // of the body bytes.
        checkFormat(header.substring(20, 84) == sha256(json))
        // obj() requires the exact key set, so both missing and extra keys reject the file.
        val root = obj(checkedJson { StrictJson.parse(StrictJson.decode(json)) }, setOf(
            "schemaVersion", "createdAtEpochMillis", "appVersionName",
            "defaultServiceId", "lastSuccessfulChannelId", "onboardingComplete", "services"
        ))
        checkFormat(root["schemaVersion"] == 2L)
        val appVersionName = root["appVersionName"]?.let { nullableString(it) }
        // A creation time of 0 or below is rejected.
        val createdAt = integer(root["createdAtEpochMillis"], 1L, Long.MAX_VALUE)
        val services = list(root["services"])
        checkFormat(services.size in 1..12)
        val recordsResult = mutableListOf<TvServiceRecord>()
        val credentialsResult = linkedMapOf<String, ProviderCredentials?>()
        val settingsResult = mutableListOf<SettingsServiceBackupState>()
        services.forEach {
            val service = obj(it, setOf("serviceId", "internalCodename", "displayName", "connectionLimit", "createdOrdinal", "credentials", "myChannels", "categories"))
            val serviceId = text(service["serviceId"])
            val codename = text(service["internalCodename"])
            val displayName = text(service["displayName"])
            checkFormat(displayName.length <= 40)
            // The upper bound is Int.MAX_VALUE - 1, so toInt() cannot overflow.
            val ordinal = integer(service["createdOrdinal"], 0L, 2_147_483_646L).toInt()
            // obj() has already guaranteed the key exists, so getValue cannot throw; a null value
            // stays null and anything else must be 1 to 99.
            val limit = service.getValue("connectionLimit")?.let { integer(it, 1L, 99L).toInt() }
            // A null value means the service has no credentials; the password goes through
            // string() rather than text(), so it may be empty or blank.
            val credentials = service.getValue("credentials")?.let { item ->
                val mapped = obj(item, setOf("server", "username", "password"))
                val creds = ProviderCredentials(
                    username = string(mapped["username"]),
                    password = string(mapped["password"]),
                    genericServerOverride = text(mapped["server"])
                )
                checkFormat(creds.username.isNotBlank())
                // Byte length as in modified UTF-8, where U+0000 takes two bytes
                checkFormat(listOf(creds.username, creds.password, creds.genericServerOverride!!).all {
                    it.fold(0) { total, ch -> total + if (ch.code in 1 until 0x80) 1 else if (ch.code <= 0x7FF) 2 else 3 } <= 65535
                })
                creds
            }
            val myChannels = obj(service["myChannels"], setOf("ids", "order", "snaps"))
            val ids = strings(myChannels["ids"])
            val order = strings(myChannels["order"])
            // ids are distinct through strings(), and order may only name favorite ids.
            checkFormat(order.all { it in ids })
            val snapsResult = mutableMapOf<String, Int>()
            list(myChannels["snaps"]).forEach {
                val value = obj(it, setOf("channelId", "slot"))
                val channelId = text(value["channelId"])
                val slot = integer(value["slot"], 1L, Int.MAX_VALUE.toLong()).toInt()
                // Each snap must name a favorite once and use its own slot; two snaps in slot 3
                // are rejected.
                checkFormat(channelId in ids && channelId !in snapsResult && slot !in snapsResult.values)
                snapsResult[channelId] = slot
            }
            // A service without credentials may have no favorites, order or snaps.
            checkFormat(credentials != null || ids.isEmpty() && order.isEmpty() && snapsResult.isEmpty())
            val categories = obj(service["categories"], setOf("hidden", "customOrder", "sortMode"))
            // The sortMode must match an enum name exactly, as encode writes sortMode.name.
            val sortMode = CategorySortMode.entries.firstOrNull { it.name == string(categories["sortMode"]) }
                ?: invalid()
            recordsResult += TvServiceRecord(serviceId, codename, displayName, limit, ordinal)
            // A repeated serviceId is caught here, before the map entry would be overwritten.
            checkFormat(serviceId !in credentialsResult)
            credentialsResult[serviceId] = credentials
            settingsResult += SettingsServiceBackupState(
                serviceId = serviceId,
                accountScope = credentials?.let(::buildEpgAccountScope),
                favoriteChannelIds = ids.toSet(),
                favoriteChannelOrder = order,
                favoriteSnaps = snapsResult,
                categoryPersonalization = CategoryPersonalization(
                    strings(categories["hidden"]).toSet(), strings(categories["customOrder"]), sortMode
                )
            )
        }
        // Codenames and createdOrdinals must each be unique across all services.
        checkFormat(recordsResult.map { it.internalCodename }.distinct().size == recordsResult.size)
        checkFormat(recordsResult.map { it.createdOrdinal }.distinct().size == recordsResult.size)
        val defaultServiceId = root["defaultServiceId"]?.let { nullableString(it) }
        // A default service is required, and it must be one of the decoded services.
        checkFormat(defaultServiceId != null && recordsResult.any { it.serviceId == defaultServiceId })
        // Services that share an accountScope must carry identical favorite ids, order and snaps;
        // services without credentials are skipped.
        settingsResult.filter { it.accountScope != null }
            .groupBy { it.accountScope }
            .forEach { (_, values) ->
                checkFormat(values.all {
                    it.favoriteChannelIds == values.first().favoriteChannelIds &&
                        it.favoriteChannelOrder == values.first().favoriteChannelOrder &&
                        it.favoriteSnaps == values.first().favoriteSnaps
                })
            }
        return DecodedBackup(
            registry = TvServiceRegistryBackupState(recordsResult, defaultServiceId),
            credentials = credentialsResult,
            settings = SettingsBackupState(
                lastSuccessfulChannelId = root["lastSuccessfulChannelId"]?.let { nullableString(it) },
                onboardingComplete = root["onboardingComplete"] as? Boolean ?: invalid(),
                services = settingsResult
            ),
            createdAtEpochMillis = createdAt,
            appVersionName = appVersionName
        )
    }

    /**
     * The bytes that were read must equal the bytes that were written, byte for byte, and must
     * still decode.
     */
    fun verifyReadBack(expected: ByteArray, actual: ByteArray) {
        checkFormat(expected.contentEquals(actual))
        decode(actual)
    }

    /**
     * Returns the value as a map only if its key set equals keys exactly.
     */
    @Suppress("UNCHECKED_CAST")
    private fun obj(value: Any?, keys: Set<String>): Map<String, Any?> =
        (value as? Map<String, Any?> ?: invalid()).also { checkFormat(it.keys == keys) }

    @Suppress("UNCHECKED_CAST")
    private fun list(value: Any?): List<Any?> = value as? List<Any?> ?: invalid()

    private fun String.utf8(): ByteArray = checkedJson { StrictJson.utf8(this) }

    /**
     * utf8() is called only for its validation; the encoded bytes are discarded.
     */
    private fun string(value: Any?): String = (value as? String ?: invalid()).also { it.utf8() }

    /**
     * text() rejects blank values, leading or trailing whitespace, and any newline, carriage
     * return or tab.
     */
    private fun text(value: Any?): String = string(value).also {
        checkFormat(it.isNotBlank() && it == it.trim() && '\n' !in it && '\r' !in it && '\t' !in it)
    }

    private fun nullableString(value: Any?): String? = if (value == null) null else text(value)

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64 chars.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * A list with a repeated entry is rejected.
     */
    private fun strings(value: Any?): List<String> = list(value).map { text(it) }.also {
        checkFormat(it.distinct().size == it.size)
    }

    /**
     * Only a Long is accepted, so an Int, Double or String fails even when its value is within
     * range.
     */
    private fun integer(value: Any?, min: Long, max: Long): Long {
        val number = value as? Long ?: invalid()
        checkFormat(number in min..max)
        return number
    }

    private fun checkFormat(condition: Boolean) { if (!condition) invalid() }

    private fun <T> checkedJson(read: () -> T): T = try {
        read()
    } catch (_: IllegalArgumentException) {
        invalid()
    }

    /**
     * Every rejection throws with this same message, so the caller cannot tell which check failed.
     */
    private fun invalid(): Nothing =
        throw IllegalArgumentException("That backup is damaged, incomplete or incompatible. No configuration was restored.")
}

/*
 * Reads and writes per-profile lineups and category settings for one account environment, using
 * the access token of the current account session. Every public call goes through authorized,
 * which moves to the dispatcher, checks that the caller's account still matches the live session
 * and configured environment, and checks the token before running the body. The request method
 * sends through the transport, turns HTTP statuses into LineupFailure kinds, caps the body size
 * and parses it as JSON. The listRows method pages through list endpoints on top of request. Each
 * returned row is then checked against the owner, profile and service ids that were asked for.
 */
package net.zendalor.iptv.dev.lineup

import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.account.AccountConfiguration
import net.zendalor.iptv.dev.account.AccountSessionProvider
import net.zendalor.iptv.dev.account.AccountSessionUnavailableException
import net.zendalor.iptv.dev.account.AuthenticatedAccountSession
import net.zendalor.iptv.dev.util.StrictJson

class LineupSyncClient(
    private val sessions: AccountSessionProvider,
    private val configuration: AccountConfiguration,
    private val transport: LineupHttpTransport = HttpsLineupTransport,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : LineupSyncApi, CategorySyncApi {
    /**
     * If the provider and configuration disagree on environment, require throws
     * IllegalArgumentException, so no client is ever built for mismatched projects.
     */
    init { require(sessions.environment == configuration.environment) { "Lineup account project mismatch" } }

    /**
     * Returns null when the provider has no authenticated session; an unavailable provider instead
     * surfaces as an AUTH failure through session().
     */
    override suspend fun currentAccount(): LineupAccount? = withContext(dispatcher) {
        session()?.let(::lineupAccount)
    }

    override suspend fun listProfiles(account: LineupAccount): List<LineupProfile> = authorized(account) { token ->
        val rows = listRows(
            "/rest/v1/covia_profiles?select=id,owner_id,name&owner_id=eq.${account.ownerId}&order=id.asc",
            token
        )
        val profiles = rows.map { item ->
            val row = lineupObject(item, setOf("id", "owner_id", "name"))
            val id = entityId(row["id"])
            val name = lineupString(row["name"]).trim()
            // A name passes only if its row belongs to this owner, it is non-empty after trimming
            // and it has no control characters. Length counts code points, so a character made of
            // a surrogate pair counts once against the 24 limit.
            checkLineup(row["owner_id"] == account.ownerId && name.isNotEmpty() && name.codePointCount(0, name.length) <= 24 && name.none(Char::isISOControl))
            LineupProfile(id = id, name = name)
        }
        // Comparing the set size with the list size finds repeats. For example, three rows
        // carrying two distinct ids give 2 != 3.
        checkLineup(profiles.map(LineupProfile::id).toSet().size == profiles.size)
        profiles
    }

    override suspend fun listServices(account: LineupAccount, profileId: String): List<SharedLineupService> = authorized(account) { token ->
        checkLineup(profileId.isLineupUuid())
        val rows = listRows(
            "/rest/v1/covia_profile_lineups?select=owner_id,profile_id,shared_service_id,service_label&owner_id=eq.${account.ownerId}&profile_id=eq.$profileId&order=shared_service_id.asc",
            token
        )
        val services = rows.map { item ->
            val row = lineupObject(item, setOf("owner_id", "profile_id", "shared_service_id", "service_label"))
            checkLineup(row["owner_id"] == account.ownerId && row["profile_id"] == profileId)
            val label = lineupString(row["service_label"])
            checkLineup(safeLineupLabel(label, 64) != null)
            SharedLineupService(id = entityId(row["shared_service_id"]), label = label)
        }
        checkLineup(services.map(SharedLineupService::id).toSet().size == services.size)
        services
    }

    override suspend fun read(key: LineupServiceKey): RemoteLineup? = authorized(key.account) { token ->
        val path = "/rest/v1/covia_profile_lineups?select=owner_id,profile_id,shared_service_id,revision,last_mutation_id,lineup&owner_id=eq.${key.account.ownerId}&profile_id=eq.${key.profileId}&shared_service_id=eq.${key.sharedServiceId}&limit=2"
        val rows = lineupArray(request(LineupHttpRequest(path, READ_RESPONSE_BYTES), token))
        // No row means nothing is stored for this key. More than one row fails the next check.
        if (rows.isEmpty()) return@authorized null
        checkLineup(rows.size == 1)
        val row = lineupObject(
            rows.single(),
            setOf("owner_id", "profile_id", "shared_service_id", "revision", "last_mutation_id", "lineup")
        )
        checkLineup(row["owner_id"] == key.account.ownerId && row["profile_id"] == key.profileId && row["shared_service_id"] == key.sharedServiceId)
        RemoteLineup(
            // Upper bound is the largest integer a JSON number holds exactly (2^53 - 1).
            revision = lineupInteger(row["revision"], 1L..9_007_199_254_740_991L),
            lastMutationId = entityId(row["last_mutation_id"]),
            snapshot = decodeLineup(row["lineup"])
        )
    }

    override suspend fun save(
        key: LineupServiceKey,
        change: LineupSave
    ): LineupSaveResult = authorized(key.account) { token ->
        val body = encodeLineupSave(key, change)
        val response = request(LineupHttpRequest("/rest/v1/rpc/save_profile_lineup_v1", LIST_RESPONSE_BYTES, body), token)
        decodeLineupSave(response, change.expectedRevision)
    }

    override suspend fun readCategories(key: LineupServiceKey): RemoteCategorySettings? = authorized(key.account) { token ->
        val path =
            "/rest/v1/covia_profile_category_settings?select=owner_id,profile_id," +
                "shared_service_id,revision,last_mutation_id,settings&owner_id=eq." +
                "${key.account.ownerId}&profile_id=eq.${key.profileId}&shared_service_id=" +
                "eq.${key.sharedServiceId}&limit=2"
        // This 9 MiB cap is separate from, and larger than, READ_RESPONSE_BYTES.
        val body = request(LineupHttpRequest(path, 9 * 1024 * 1024), token)
        parseCategoryRow(key, body)
    }

    override suspend fun saveCategories(
        key: LineupServiceKey,
        change: CategoryMutation
    ): LineupSaveResult = authorized(key.account) { token ->
        val response = request(
            LineupHttpRequest(
                "/rest/v1/rpc/save_profile_category_settings_v1",
                LIST_RESPONSE_BYTES,
                categorySaveBody(key, change)
            ),
            token
        )
        decodeLineupSave(response, change.expectedRevision)
    }

    private fun session(): AuthenticatedAccountSession? = try {
        sessions.authenticatedSession()
    } catch (_: AccountSessionUnavailableException) {
        // Only AccountSessionUnavailableException is translated. A null session passes through as
        // null.
        throw LineupSyncException(LineupFailure.AUTH)
    }

    private fun lineupAccount(session: AuthenticatedAccountSession): LineupAccount {
        if (session.environment != configuration.environment) {
            throw LineupSyncException(LineupFailure.AUTH)
        }
        return LineupAccount(
            environment = session.environment,
            ownerId = session.ownerId.lowercase(Locale.ROOT)
        )
    }

    /**
     * The run lambda is not suspending, so its body runs as blocking calls on the dispatcher.
     */
    private suspend fun <T> authorized(account: LineupAccount, run: (String) -> T): T =
        withContext(dispatcher) {
            if (account.environment != configuration.environment) {
                throw LineupSyncException(LineupFailure.AUTH)
            }
            val session = session() ?: throw LineupSyncException(LineupFailure.AUTH)
            // A fresh account is built from the current session and compared by equals, so an
            // account captured before a sign-out or account switch is refused.
            if (lineupAccount(session) != account) {
                throw LineupSyncException(LineupFailure.AUTH)
            }
            val token = session.accessTokenFor(account.environment)
            // Tokens that are empty, longer than 8192 characters, or contain whitespace or control
            // characters are refused before any request is sent.
            if (token.isEmpty() || token.length > 8192 || token.any { it.isWhitespace() || it.isISOControl() }) {
                throw LineupSyncException(LineupFailure.AUTH)
            }
            run(token)
        }

    private fun entityId(value: Any?): String = lineupString(value).also { checkLineup(it.isLineupUuid()) }

    private fun listRows(path: String, token: String): List<Any?> {
        val rows = mutableListOf<Any?>()
        while (true) {
            // The offset is the number of rows gathered so far. After two full pages it is 200, so
            // the third request asks for offset=200.
            val page = lineupArray(request(LineupHttpRequest(
                "$path&limit=$PAGE_SIZE&offset=${rows.size}",
                maxResponseBytes = LIST_RESPONSE_BYTES
            ), token))
            // The loop ends only on an empty page, so 250 rows take four requests returning 100,
            // 100, 50 and 0. A full list of 1,000 takes eleven requests. Any page that would push
            // the total past 1,000 fails this check.
            checkLineup(page.size <= PAGE_SIZE && rows.size + page.size <= MAX_LIST_ENTRIES)
            if (page.isEmpty()) return rows
            rows.addAll(page)
        }
    }

    private fun request(request: LineupHttpRequest, token: String): Any? {
        val response = transport.exchange(configuration, request, token)
        // Any other status outside 200..299 becomes UNAVAILABLE on the next line.
        when (response.status) {
            401, 403 -> throw LineupSyncException(LineupFailure.AUTH)
            400, 413, 422 -> throw LineupSyncException(LineupFailure.INVALID)
        }
        if (response.status !in 200..299) throw LineupSyncException(LineupFailure.UNAVAILABLE)
        // A body must be non-empty and no larger than the cap of the request that produced it.
        checkLineup(response.bytes.isNotEmpty() && response.bytes.size <= request.maxResponseBytes)
        return try {
            StrictJson.parse(StrictJson.decode(response.bytes))
        } catch (_: IllegalArgumentException) {
            throw LineupSyncException(LineupFailure.INVALID)
        }
    }

    private companion object {
        const val PAGE_SIZE = 100
        const val MAX_LIST_ENTRIES = 1_000
        const val LIST_RESPONSE_BYTES = 64 * 1024
        /**
         * This is 4,194,304 + 65,536 = 4,259,840 bytes for a single lineup read.
         */
        const val READ_RESPONSE_BYTES = 4 * 1024 * 1024 + 64 * 1024
    }
}

/*
 * Stand-in for the account sign-in service (not the real service): a small HTTPS server on the JDK's
 * HttpsServer that speaks what CoviaAccountClient sends. It knows one test user, mints HS256
 * JWT-shaped access tokens and rotating refresh tokens for that user, and links a TV by pairing:
 * start gives an id and a code, poll reports "pending" until approve(code) is called (what a person
 * does on the activation page), and exchange then trades the secret and id for a session once.
 * Refresh, user and logout follow the /auth/v1 calls; a missing or wrong apikey, an unknown or
 * ended session, or a wrong pairing secret get 401. signOutEverywhere ends every session, as a
 * password change would; accessTokenSeconds is the project's access token lifetime setting.
 * The provider-transfer function keeps one row per user (revision, transfer id, saved setup): save
 * and delete need the row's current revision (409 otherwise) and move it on by one, restore hands
 * back the setup of the named revision.
 * The /rest/v1 tables of profiles, their shared lineups and category settings, and the two save
 * functions, answer the signed-in user's own rows through AccountLineupTables; addProfile,
 * changeLineup and changeCategories make those changes on the account side, as the website or
 * another TV would.
 * What a person does in a browser is answered over the same address, without the app's apikey:
 * the activation page (/activate, the code by form field or the QR code's query, with or without its
 * hyphen) hands on to approve, and the account site's pages (/account/profiles, .../{profile}/lineups,
 * .../lineups/{shared service}, .../lineups/{shared service}/categories) to addProfile, lineups,
 * changeLineup and changeCategories.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import org.json.JSONObject

class AccountSignInServer(
    address: InetSocketAddress,
    sslContext: SSLContext,
    private val publishableKey: String,
    private val userEmail: String,
    var accessTokenSeconds: Long = 3600,
) : AutoCloseable {
    private class Pairing(val secretHash: String, val code: String, val expiresAt: Long) {
        var approved = false
    }

    private val userId = UUID.randomUUID().toString()
    private val signingKey = ByteArray(32).also(SecureRandom()::nextBytes)
    private val random = SecureRandom()
    private val pairings = HashMap<String, Pairing>()
    private val refreshTokens = HashMap<String, String>() // refresh token -> session id
    private val sessions = HashSet<String>()
    private class TransferRow(var revision: Long = 0, var transferId: String? = null, var setup: JSONObject? = null)
    private val transfers = HashMap<String, TransferRow>() // user id -> saved provider setup
    private val tables = AccountLineupTables()
    private val issuer = "https://${address.hostString}/auth/v1"
    private val server = HttpsServer.create(address, 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    /** Approves the pending pairing shown with this code, as the signed-in user would. */
    fun approve(code: String): Boolean = synchronized(this) {
        val pairing = pairings.values.firstOrNull {
            it.code == code.replace("-", "").uppercase() && it.expiresAt > now()
        } ?: return false
        pairing.approved = true
        true
    }

    /** Adds a profile to the user's account, as the user would on the account's site; returns its id. */
    fun addProfile(name: String): String = synchronized(this) { tables.addProfile(userId, name) }

    /** A profile's shared lineups as the account's site lists them: shared service id to {channels, snaps}. */
    fun lineups(profileId: String): Map<String, JSONObject> = synchronized(this) { tables.lineups(userId, profileId) }

    /** Replaces a shared lineup ({channels, snaps}) from elsewhere; returns the new revision. */
    fun changeLineup(profileId: String, sharedServiceId: String, lineup: JSONObject): Long =
        synchronized(this) { tables.change(userId, profileId, sharedServiceId, lineup) }

    /** Replaces a lineup's category settings ({hiddenCategories, customOrder, sortMode}) from elsewhere. */
    fun changeCategories(profileId: String, sharedServiceId: String, settings: JSONObject): Long =
        synchronized(this) { tables.change(userId, profileId, sharedServiceId, settings, settings = true) }

    fun signOutEverywhere() = synchronized(this) {
        sessions.clear()
        refreshTokens.clear()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val path = exchange.requestURI.path
            if (path == "/activate" || path.startsWith("/account/")) {
                person(exchange, exchange.requestBody.readBytes().decodeToString())
            } else if (exchange.requestHeaders.getFirst("apikey") != publishableKey) {
                401 to error("invalid apikey")
            } else {
                val body = exchange.requestBody.readBytes().decodeToString()
                val json = if (body.isEmpty()) JSONObject() else JSONObject(body)
                synchronized(this) { route(exchange, json) }
            }
        } catch (exception: Exception) {
            400 to error("bad request")
        }
        val bytes = reply?.toString()?.encodeToByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, json: JSONObject): Pair<Int, Any?> {
        val post = exchange.requestMethod == "POST"
        return when (exchange.requestURI.path) {
            "/functions/v1/covia-tv-pairing" -> if (post) pair(json) else 405 to error("method")
            "/functions/v1/covia-provider-transfer" -> when {
                !post -> 405 to error("method")
                bearerSession(exchange) == null -> 401 to error("invalid token")
                json.toString().length > MAX_TRANSFER_BYTES -> 413 to error("too large")
                else -> transfer(transfers.getOrPut(userId) { TransferRow() }, json)
            }
            "/auth/v1/token" -> if (post && exchange.requestURI.query == "grant_type=refresh_token") {
                val session = refreshTokens.remove(json.getString("refresh_token"))
                if (session == null || session !in sessions) 401 to error("invalid refresh token")
                else 200 to tokens(session)
            } else {
                400 to error("unsupported grant")
            }
            "/auth/v1/user" -> when (bearerSession(exchange)) {
                null -> 401 to error("invalid token")
                else -> 200 to JSONObject()
                    .put("id", userId)
                    .put("email", userEmail)
                    .put("email_confirmed_at", "2026-01-01T00:00:00Z")
            }
            "/auth/v1/logout" -> when (val session = bearerSession(exchange)) {
                null -> 401 to error("invalid token")
                else -> {
                    sessions.remove(session)
                    refreshTokens.values.removeAll { it == session }
                    204 to null
                }
            }
            else -> when {
                !exchange.requestURI.path.startsWith("/rest/v1/") -> 404 to error("not found")
                bearerSession(exchange) == null -> 401 to error("invalid token")
                !post -> tables.read(userId, exchange.requestURI)
                exchange.requestURI.path == "/rest/v1/rpc/save_profile_lineup_v1" -> tables.saveLineup(userId, json)
                exchange.requestURI.path == "/rest/v1/rpc/save_profile_category_settings_v1" -> tables.saveCategories(userId, json)
                else -> 404 to error("not found")
            }
        }
    }

    // The activation page and the account site's pages, as a person uses them; each hands on to a method above.
    private fun person(exchange: HttpExchange, body: String): Pair<Int, Any?> {
        val method = exchange.requestMethod
        val page = exchange.requestURI.path.removePrefix("/").split('/')
        val lineupPage = page.size in 4..6 && page[1] == "profiles" && page[3] == "lineups"
        fun field(name: String) = (listOfNotNull(exchange.requestURI.rawQuery) + body).flatMap { it.split('&') }
            .firstOrNull { it.substringBefore('=') == name }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when {
            page == listOf("activate") -> if (approve(field("code").orEmpty())) {
                200 to JSONObject().put("message", "Approved. The TV signs in within a few seconds.")
            } else {
                404 to error("That code is unknown or has expired. Check the code on the TV and try again.")
            }
            page == listOf("account", "profiles") && method == "GET" ->
                synchronized(this) { tables.read(userId, URI("/rest/v1/covia_profiles")) }
            page == listOf("account", "profiles") && method == "POST" ->
                200 to JSONObject().put("id", addProfile(field("name") ?: return 400 to error("name missing")))
            page.size == 4 && lineupPage && method == "GET" -> 200 to JSONObject(lineups(page[2]))
            page.size == 5 && lineupPage && method == "PUT" ->
                200 to JSONObject().put("revision", changeLineup(page[2], page[4], JSONObject(body)))
            page.size == 6 && lineupPage && page[5] == "categories" && method == "PUT" ->
                200 to JSONObject().put("revision", changeCategories(page[2], page[4], JSONObject(body)))
            else -> 404 to error("not found")
        }
    }

    private fun pair(json: JSONObject): Pair<Int, JSONObject?> {
        val secretHash = sha256(json.getString("secret"))
        if (json.getString("action") == "start") {
            val id = UUID.randomUUID().toString()
            val code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
            pairings[id] = Pairing(secretHash, code, now() + 300)
            return 200 to JSONObject().put("id", id).put("code", code)
        }
        val id = json.getString("id")
        val pairing = pairings[id]
        if (pairing == null || !MessageDigest.isEqual(pairing.secretHash.toByteArray(), secretHash.toByteArray())) {
            return 401 to error("unknown pairing")
        }
        return when (json.getString("action")) {
            "poll" -> 200 to JSONObject().put(
                "status",
                when {
                    pairing.approved -> "approved"
                    pairing.expiresAt <= now() -> "expired"
                    else -> "pending"
                },
            )
            "exchange" -> if (!pairing.approved) {
                401 to error("pairing not approved")
            } else {
                pairings.remove(id)
                val session = UUID.randomUUID().toString()
                sessions += session
                200 to tokens(session)
            }
            else -> 400 to error("unknown action")
        }
    }

    private fun transfer(row: TransferRow, json: JSONObject): Pair<Int, JSONObject?> {
        val action = json.getString("action")
        // Every action but status names the revision (and for restore and delete the transfer id)
        // it was based on; anything older than the row is a conflict.
        val current = when (action) {
            "status" -> true
            "save" -> json.getLong("expectedRevision") == row.revision
            else -> row.transferId != null && json.getLong("revision") == row.revision &&
                json.getString("transferId") == row.transferId
        }
        if (!current) return 409 to error("revision conflict")
        return when (action) {
            "status" -> 200 to transferStatus(row)
            "save" -> {
                val setup = json.getJSONObject("setup")
                if (!json.getBoolean("consent") || setup.getInt("schema") != 1 ||
                    setup.getJSONArray("services").length() !in 1..12
                ) {
                    422 to error("invalid setup")
                } else {
                    row.revision += 1
                    row.transferId = json.getString("transferId")
                    row.setup = setup
                    200 to transferStatus(row)
                }
            }
            "restore" -> 200 to JSONObject()
                .put("revision", row.revision)
                .put("transferId", row.transferId)
                .put("setup", row.setup)
            "delete" -> if (!json.getBoolean("confirm")) {
                422 to error("not confirmed")
            } else {
                row.revision += 1
                row.transferId = null
                row.setup = null
                200 to transferStatus(row)
            }
            else -> 400 to error("unknown action")
        }
    }

    private fun transferStatus(row: TransferRow): JSONObject = JSONObject()
        .put("state", if (row.transferId == null) "none" else "available")
        .put("revision", row.revision)
        .apply { row.transferId?.let { put("transferId", it) } }

    private fun tokens(session: String): JSONObject {
        val expiresAt = now() + accessTokenSeconds
        val refreshToken = base64Url(ByteArray(24).also(random::nextBytes))
        refreshTokens[refreshToken] = session
        return JSONObject()
            .put("access_token", accessToken(session, expiresAt))
            .put("token_type", "bearer")
            .put("expires_in", accessTokenSeconds)
            .put("expires_at", expiresAt)
            .put("refresh_token", refreshToken)
    }

    private fun accessToken(session: String, expiresAt: Long): String {
        val header = JSONObject().put("alg", "HS256").put("typ", "JWT")
        val claims = JSONObject()
            .put("iss", issuer)
            .put("sub", userId)
            .put("aud", "authenticated")
            .put("exp", expiresAt)
            .put("iat", now())
            .put("role", "authenticated")
            .put("session_id", session)
        val unsigned = base64Url(header.toString().encodeToByteArray()) + "." +
            base64Url(claims.toString().encodeToByteArray())
        return unsigned + "." + base64Url(sign(unsigned))
    }

    // The session of a Bearer token whose signature holds, which has not expired and is still live.
    private fun bearerSession(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val parts = token.split('.')
        if (parts.size != 3) return null
        if (!MessageDigest.isEqual(base64Url(sign(parts[0] + "." + parts[1])).toByteArray(), parts[2].toByteArray())) {
            return null
        }
        val claims = JSONObject(Base64.getUrlDecoder().decode(parts[1]).decodeToString())
        if (claims.getLong("exp") <= now()) return null
        return claims.getString("session_id").takeIf { it in sessions }
    }

    private fun sign(value: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }
            .doFinal(value.encodeToByteArray())

    private fun error(message: String) = JSONObject().put("error", message)

    private fun now() = Instant.now().epochSecond

    private companion object {
        const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val MAX_TRANSFER_BYTES = 131_072

        fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun sha256(value: String): String =
            base64Url(MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray()))
    }
}

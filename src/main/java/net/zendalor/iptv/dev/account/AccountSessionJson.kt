/*
 * Parses and shape-checks session tokens and converts sessions between server responses, stored
 * JSON and the encoded form. fromResponse reads the token pair and takes the expiry from the token
 * when the response lacks one. fromStored first checks the stored project reference against the
 * environment and then reuses fromResponse, so inspectToken parses every stored token again on
 * read. encode writes the form that fromStored reads.
 */
package net.zendalor.iptv.dev.account

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal object AccountSessionJson {
    private val allowedAssertionAlgorithms = setOf("HS256", "ES256", "RS256")

    fun inspectToken(token: String): AccountTokenClaims {
        require(token.length in 1..8192)
        val segments = token.split('.')
        // Requires exactly three non-empty segments of base64url characters, so tokens with
        // padding or standard base64 characters are rejected.
        require(
            segments.size == 3 &&
                segments.all { it.matches(Regex("[A-Za-z0-9_-]+")) }
        )
        val header = decodeSegment(segments[0])
        require(header.getString("alg") in allowedAssertionAlgorithms)
        val claims = decodeSegment(segments[1])
        // A single audience string becomes a one-element set, e.g. "a" gives {a} and ["a","b"]
        // gives {a,b}; any other type throws.
        val audiences = when (val audience = claims.get("aud")) {
            is String -> setOf(audience)
            is JSONArray -> (0 until audience.length())
                .map { audience.getString(it) }
                .toSet()
            else -> error("Invalid session audience")
        }
        // getLong would also accept a numeric string, so this check rejects an exp given as text.
        require(claims.get("exp") is Number)
        return AccountTokenClaims(
            issuer = claims.getString("iss"),
            ownerId = claims.getString("sub"),
            expiresAt = claims.getLong("exp"),
            role = claims.getString("role"),
            audiences = audiences,
        )
    }

    private fun decodeSegment(value: String): JSONObject =
        JSONObject(Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).decodeToString())

    fun fromResponse(
        environment: AccountEnvironment,
        json: JSONObject,
    ): StoredAccountSession {
        val accessToken = json.getString("access_token")
        val claims = inspectToken(accessToken)
        // An expires_at in the response overrides the token's exp, e.g. 1000 in the response wins
        // over an exp of 900.
        val expiresAt = if (json.has("expires_at")) {
            json.getLong("expires_at")
        } else {
            claims.expiresAt
        }
        return StoredAccountSession(
            accessToken = accessToken,
            refreshToken = json.getString("refresh_token"),
            expiresAt = expiresAt,
            projectReference = environment.projectReference,
        )
    }

    fun fromStored(
        environment: AccountEnvironment,
        value: String,
    ): StoredAccountSession {
        val json = JSONObject(value)
        val projectReference = if (json.has("covia_project_ref")) {
            json.getString("covia_project_ref")
        } else {
            null
        }
        // Production sessions may be stored without a project reference.
        require(
            projectReference == environment.projectReference ||
                (
                    environment == AccountEnvironment.PRODUCTION &&
                        projectReference == null
                    )
        )
        // The rebuilt session keeps the stored reference, so a production entry without one stays
        // null instead of taking the environment's value.
        val session = fromResponse(environment, json)
        return StoredAccountSession(
            session.accessToken,
            session.refreshToken,
            session.expiresAt,
            projectReference,
        )
    }

    fun encode(
        environment: AccountEnvironment,
        session: StoredAccountSession,
    ): String =
        JSONObject()
            .put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken)
            .put("expires_at", session.expiresAt)
            .apply {
                // Only sandbox entries record the project reference, which matches the production
                // case that fromStored accepts without one.
                if (environment == AccountEnvironment.SANDBOX) {
                    put("covia_project_ref", environment.projectReference)
                }
            }
            .toString()
}

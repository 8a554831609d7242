/*
 * Wraps a remote setup-transfer endpoint with save, status, restore and delete actions. Each
 * public call builds a small action map and sends it through exchange. Exchange authenticates the
 * owner, posts strict JSON and returns the parsed response object. The caller then checks that
 * response against the revision and transfer id it expected. Every validation failure becomes a
 * ProviderTransferException carrying INVALID, AUTH, CONFLICT or UNAVAILABLE, so callers see one
 * exception type.
 */
package net.zendalor.iptv.dev.transfer

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.account.AccountConfiguration
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.AccountSessionProvider
import net.zendalor.iptv.dev.lineup.HttpsLineupTransport
import net.zendalor.iptv.dev.lineup.LineupHttpRequest
import net.zendalor.iptv.dev.lineup.LineupHttpTransport
import net.zendalor.iptv.dev.util.StrictJson

class ProviderTransferRemote(
    private val sessions: AccountSessionProvider,
    private val configuration: AccountConfiguration,
    private val http: LineupHttpTransport = HttpsLineupTransport,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    enabled: Boolean = false
) {
    /**
     * Construction throws IllegalArgumentException unless enabled is true and both the
     * configuration and the session provider use the SANDBOX environment, so with the default
     * enabled = false no instance can exist.
     */
    init {
        require(enabled && configuration.environment == AccountEnvironment.SANDBOX &&
            sessions.environment == configuration.environment) { "Private setup transfer unavailable" }
    }

    suspend fun status(ownerId: String): TransferStatus =
        parseStatus(exchange(ownerId, mapOf("action" to "status")))

    /**
     * Revisions advance by exactly one per successful write, so a conflicting concurrent save
     * should surface as a 409 CONFLICT rather than a wrong revision.
     */
    suspend fun save(
        ownerId: String,
        expectedRevision: Long,
        transferId: String,
        setup: Map<String, Any?>
    ): TransferStatus {
        validBase(expectedRevision)
        validId(transferId)
        // The setup is round-tripped through ProviderSetupPayload before sending, so a malformed
        // map fails locally as INVALID.
        val checkedSetup = checkedSetup(setup)
        val response = exchange(
            ownerId,
            mapOf(
                "action" to "save",
                "expectedRevision" to expectedRevision,
                "transferId" to transferId,
                "consent" to true,
                "setup" to checkedSetup
            )
        )
        val status = parseStatus(response)
        // With expectedRevision 4, the reply must be AVAILABLE at revision 5 with the same
        // transferId, or the save counts as INVALID.
        valid(
            status.state == TransferState.AVAILABLE &&
                status.revision == expectedRevision + 1L &&
                status.transferId == transferId
        )
        return status
    }

    /**
     * Takes a status previously returned by status or save and fetches that exact revision's
     * setup.
     */
    suspend fun restore(ownerId: String, available: TransferStatus): Map<String, Any?> {
        requireAvailable(available)
        val response = exchange(
            ownerId,
            mapOf(
                "action" to "restore",
                "revision" to available.revision,
                "transferId" to available.transferId
            )
        )
        // The reply must contain exactly these three keys and echo the requested revision and id.
        // Any extra or missing key is rejected.
        valid(
            response.keys == setOf("revision", "transferId", "setup") &&
                response["revision"] == available.revision &&
                response["transferId"] == available.transferId
        )
        return checkedSetup(response["setup"])
    }

    suspend fun delete(ownerId: String, available: TransferStatus): TransferStatus {
        // Unlike restore, a PENDING status may also be deleted. The upper bound keeps revision + 1
        // within MAX_REV.
        valid(
            available.state != TransferState.NONE &&
                available.revision in 1L until MAX_REV
        )
        validId(available.transferId)
        val status = parseStatus(
            exchange(
                ownerId,
                mapOf(
                    "action" to "delete",
                    "revision" to available.revision,
                    "transferId" to available.transferId,
                    "confirm" to true
                )
            )
        )
        // A successful delete leaves state NONE and still bumps the revision, e.g. 7 becomes 8.
        valid(status.state == TransferState.NONE && status.revision == available.revision + 1L)
        return status
    }

    private fun requireAvailable(status: TransferStatus) {
        valid(status.state == TransferState.AVAILABLE && status.revision in 1L..MAX_REV)
        validId(status.transferId)
    }

    /**
     * Accepts only two exact key sets, with an optional transferId. NONE may have revision 0,
     * while AVAILABLE and PENDING need a positive revision and a valid id.
     */
    private fun parseStatus(raw: Map<*, *>): TransferStatus {
        valid(
            raw.keys == setOf("state", "revision") || raw.keys ==
                setOf("state", "revision", "transferId")
        )
        // The revision must already be a Long in the parsed JSON. Any other numeric type fails
        // here.
        val revision = raw["revision"] as? Long ?: invalid()
        valid(revision in 0..MAX_REV)
        val transferId = raw["transferId"]
        if (raw["state"] == "none") {
            valid(transferId == null)
            return TransferStatus(revision, null, TransferState.NONE)
        }
        valid(raw["state"] == "available" || raw["state"] == "pending")
        valid(revision > 0)
        return TransferStatus(
            revision,
            validId(transferId),
            if (raw["state"] == "available") TransferState.AVAILABLE else TransferState.PENDING
        )
    }

    /**
     * Runs on the injected dispatcher. The owner id is validated before any session lookup or
     * network call.
     */
    private suspend fun exchange(ownerId: String, body: Map<String, Any?>): Map<*, *> =
        withContext(dispatcher) {
            validId(ownerId)
            // Cancellation is rethrown so coroutine cancellation still propagates. Every other
            // session failure is folded into the AUTH branch below.
            val session = try {
                sessions.authenticatedSession()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // The session must match the configured environment and belong to ownerId, compared
            // case-insensitively.
            val token = if (session == null || session.environment !=
                configuration.environment ||
                !session.ownerId.equals(ownerId, ignoreCase = true)
            ) {
                throw ProviderTransferException(TransferFailure.AUTH)
            } else {
                session.accessTokenFor(configuration.environment)
            }
            // Reject empty, oversized or malformed access tokens before sending anything.
            if (token.length !in 1..8192 ||
                token.any { Character.isISOControl(it) || it.isWhitespace() }
            ) {
                throw ProviderTransferException(TransferFailure.AUTH)
            }
            // The request bytes are zeroed in the outer finally, even when the size check or the
            // transport fails.
            val bytes = StrictJson.utf8(StrictJson.stringify(body))
            try {
                valid(bytes.size <= MAX_BYTES)
                val response = try {
                    http.exchange(
                        configuration,
                        LineupHttpRequest("/functions/v1/covia-provider-transfer", MAX_BYTES, bytes),
                        token
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    throw ProviderTransferException(TransferFailure.UNAVAILABLE)
                }
                try {
                    // Status codes are mapped before the body is read. 409 becomes CONFLICT,
                    // client errors become INVALID, and anything except 200 is UNAVAILABLE.
                    when (response.status) {
                        401, 403 -> throw ProviderTransferException(TransferFailure.AUTH)
                        409 -> throw ProviderTransferException(TransferFailure.CONFLICT)
                        413, 422, 400 -> invalid()
                        200 -> Unit
                        else -> throw ProviderTransferException(TransferFailure.UNAVAILABLE)
                    }
                    // An empty or oversized body is rejected. Only a top-level JSON object is
                    // accepted, and decode or parse errors become INVALID.
                    valid(response.bytes.size in 1..MAX_BYTES)
                    return@withContext try {
                        StrictJson.parse(StrictJson.decode(response.bytes)) as? Map<*, *>
                            ?: invalid()
                    } catch (_: IllegalArgumentException) {
                        invalid()
                    }
                } finally {
                    // The response buffer is wiped after parsing, so the returned map must not
                    // reference it.
                    response.bytes.fill(0)
                }
            } finally {
                bytes.fill(0)
            }
        }

    private fun checkedSetup(value: Any?): Map<String, Any?> = try {
        ProviderSetupPayload.fromWire(value).toWire()
    } catch (_: IllegalArgumentException) {
        invalid()
    }

    /**
     * The highest allowed base is MAX_REV - 2, so the expected saved revision stays below MAX_REV.
     */
    private fun validBase(value: Long) = valid(value in 0 until MAX_REV - 1)

    /**
     * Accepts only lowercase hyphenated UUID strings, and returns the value typed as String for
     * reuse.
     */
    private fun validId(value: Any?): String {
        if (value !is String || !UUID.matches(value)) invalid()
        return value
    }

    private fun valid(condition: Boolean) {
        if (!condition) invalid()
    }

    private fun invalid(): Nothing = throw ProviderTransferException(TransferFailure.INVALID)

    private companion object {
        const val MAX_BYTES = 131_072
        const val MAX_REV = 9_007_199_254_740_991L
        // Requires lowercase hex, a version digit of 1 to 8 and a variant digit of 8, 9, a or b.
        // Uppercase ids are rejected here, even though owner matching ignores case.
        private val UUID = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-" +
                "[89ab][0-9a-f]{3}-[0-9a-f]{12}")
    }
}

/*
 * Names the two account projects. Each has its own project reference and URL, its own session
 * file and keystore alias, and its own lock, so sessions of one project never mix with the
 * other's. Only sandbox blobs are bound to their project reference as associated data, matching
 * the production sessions stored without one.
 */
package net.zendalor.iptv.dev.account

enum class AccountEnvironment(val projectReference: String) {
    PRODUCTION("tv-account"),
    SANDBOX("tv-account-sandbox");

    val projectUrl: String get() = "https://$projectReference.example"
    internal val keyAlias: String get() = "covia_account_session_${name.lowercase()}"
    internal val sessionFile: String get() = "covia-account-session-${name.lowercase()}"
    internal val sessionLock = Any()

    // A new array on every read, so no caller can alter another's binding.
    internal val encryptionBinding: ByteArray?
        get() = if (this == SANDBOX) projectReference.encodeToByteArray() else null

    internal fun requestUrl(operation: AccountOperation): String = projectUrl + operation.path
}

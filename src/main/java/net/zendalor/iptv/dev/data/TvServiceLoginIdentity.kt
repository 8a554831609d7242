package net.zendalor.iptv.dev.data

/**
 * Login identity of a TV service.
 *
 * The password itself is absent; only whether a saved password exists is kept.
 */
data class TvServiceLoginIdentity(
    val server: String,
    val username: String,
    val hasSavedPassword: Boolean,
)

/*
 * The account backend's calls, each with its path under the project URL. USER is the only GET;
 * the others post a JSON body.
 */
package net.zendalor.iptv.dev.account

internal enum class AccountOperation(val post: Boolean, val path: String) {
    REFRESH(true, "/auth/v1/token?grant_type=refresh_token"),
    USER(false, "/auth/v1/user"),
    LOGOUT(true, "/auth/v1/logout"),
    PAIR(true, "/functions/v1/covia-tv-pairing"),
}

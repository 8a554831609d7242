/*
 * Holds a call's path, response byte limit and optional body.
 */
package net.zendalor.iptv.dev.lineup

class LineupHttpRequest(
    val path: String,
    val maxResponseBytes: Int,
    val body: ByteArray? = null,
)

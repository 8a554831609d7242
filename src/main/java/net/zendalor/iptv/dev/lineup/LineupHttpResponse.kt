/*
 * Carries an HTTP status code with the raw response bytes.
 */
package net.zendalor.iptv.dev.lineup

class LineupHttpResponse(val status: Int, val bytes: ByteArray)

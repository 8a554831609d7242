/*
 * A separate IllegalStateException subtype that carries only a message, so callers can catch it on
 * its own.
 */
package net.zendalor.iptv.dev.data

internal class TvServiceScopeCollisionException(message: String) : IllegalStateException(message)

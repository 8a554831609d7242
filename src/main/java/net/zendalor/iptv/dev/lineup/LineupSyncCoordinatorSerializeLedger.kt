/*
 * Encodes a ledger with encodeLedger, or returns null for a null ledger.
 */
package net.zendalor.iptv.dev.lineup

internal fun serializeLedger(ledger: LineupLedger?) = ledger?.let(::encodeLedger)

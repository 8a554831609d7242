/*
 * Decodes the held raw text into a LineupLedger when invoked as a suspend call.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.CoroutineScope

private class DecodeLedgerLambda(private val raw: String) {
     suspend operator fun invoke(scope: CoroutineScope): LineupLedger = decodeLedger(raw)
}

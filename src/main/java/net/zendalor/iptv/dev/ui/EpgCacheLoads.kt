/*
 * Shares one in-flight read per account scope, so concurrent load calls with the same key await a
 * single result. Once that read finishes, its entry is dropped, and the next load reads again.
 */
package net.zendalor.iptv.dev.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel

class EpgCacheLoads<T>(
    parent: CoroutineScope,
    private val read: suspend (String) -> T,
) {
    /**
     * The SupervisorJob is a child of the parent's job, so one failed read does not cancel the
     * other reads or the parent, while cancelling the parent still stops them all.
     */
    private val scope =
        CoroutineScope(
            parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]),
        )
    private val pending = mutableMapOf<String, Deferred<T>>()

    suspend fun load(accountScope: String): T {
        val deferred =
            synchronized(pending) {
                // With lazy start, the read only begins when the first caller awaits it, after the
                // deferred is already stored under its key.
                pending[accountScope] ?: scope
                    .async(start = CoroutineStart.LAZY) { read(accountScope) }
                    .also { created ->
                        pending[accountScope] = created
                        created.invokeOnCompletion {
                            synchronized(pending) {
                                // The identity check keeps a finished read from removing a
                                // different deferred stored under the same key.
                                if (pending[accountScope] == created) pending.remove(accountScope)
                            }
                        }
                    }
            }
        return deferred.await()
    }

    fun close() {
        scope.cancel()
    }
}

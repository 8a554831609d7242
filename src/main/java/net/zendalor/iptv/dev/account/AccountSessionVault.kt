/*
 * Storage contract for one persisted session; read may return null.
 */
package net.zendalor.iptv.dev.account

internal interface AccountSessionVault {
    fun read(): StoredAccountSession?
    fun save(session: StoredAccountSession)
    fun clear()
}

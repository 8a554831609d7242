/*
 * Holds identifier and fingerprint; toString never prints either value.
 */
package net.zendalor.iptv.dev.licensing

class InstallationIdentity(val identifier: String, val fingerprint: String) {
    override fun toString(): String = "InstallationIdentity(v1, redacted)"
}

/*
 * Thrown when the identity cannot be read or created.
 */
package net.zendalor.iptv.dev.licensing

class InstallationIdentityUnavailableException : IllegalStateException(
    "Installation identity unavailable. Keep existing app data; do not reset identity.",
)

/*
 * The two places an install can send the user: source settings or the installer.
 */
package net.zendalor.iptv.dev.update

internal enum class UpdateInstallStep { SOURCE_SETTINGS, INSTALLER }

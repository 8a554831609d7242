/*
 * Steps of the backup overlay, which the key handlers switch between.
 */
package net.zendalor.iptv.dev.ui

internal enum class BackupOverlayStage { MENU, RESTORE_CONFIRM, RESTORE_PICKER, BUSY }

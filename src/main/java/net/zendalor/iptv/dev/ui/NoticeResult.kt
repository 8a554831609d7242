/*
 * Lists the three outcomes a notice can report.
 */
package net.zendalor.iptv.dev.ui

internal enum class NoticeResult { SUCCESS, REMOVED, FAILURE }

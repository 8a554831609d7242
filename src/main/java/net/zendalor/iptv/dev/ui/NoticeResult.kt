/*
 * Lists the three outcomes a notice can report.
 */
package net.zendalor.iptv.dev.ui

enum class NoticeResult { SUCCESS, REMOVED, FAILURE }

/*
 * Names the five kinds of source a notice can come from.
 */
package net.zendalor.iptv.dev.ui

enum class NoticeSource { UPDATE, CHANNEL, LINEUP, REMINDER, REFRESH }

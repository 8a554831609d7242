/*
 * Key kinds the update entry logic tells apart: up, confirm and anything else.
 */
package net.zendalor.iptv.dev.update

enum class UpdateEntryKey { UP, CONFIRM, OTHER }

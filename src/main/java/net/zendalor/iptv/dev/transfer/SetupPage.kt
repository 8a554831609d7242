/*
 * Pages of the provider setup flow; saving returns to ACCOUNT.
 */
package net.zendalor.iptv.dev.transfer

internal enum class SetupPage { ACCOUNT, SELECT, CONSENT, RESTORE, REMOVE }

/*
 * Names the (service id, account scope) pair that LineupSyncCoordinator's identity gives a local
 * service and under which its per-service error kinds are kept.
 */
package net.zendalor.iptv.dev.lineup

typealias LineupStorageIdentity = Pair<String, String>

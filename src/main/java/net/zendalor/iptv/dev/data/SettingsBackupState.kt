/*
 * Groups settings for backup: the last successful channel id, the onboarding flag and per-service
 * states.
 */
package net.zendalor.iptv.dev.data

data class SettingsBackupState(
    val lastSuccessfulChannelId: String?,
    val onboardingComplete: Boolean,
    val services: List<SettingsServiceBackupState>,
)

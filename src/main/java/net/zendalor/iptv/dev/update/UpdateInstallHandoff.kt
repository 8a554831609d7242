/*
 * Records the single pending install step: begin starts it, and returned reports it and clears it.
 */
package net.zendalor.iptv.dev.update

internal class UpdateInstallHandoff {
    private var active: UpdateInstallStep? = null

    fun begin(sourceAllowed: Boolean?): UpdateInstallStep? {
        if (active != null) return null
        // A null sourceAllowed starts nothing and records nothing.
        return sourceAllowed?.let {
            (if (it) UpdateInstallStep.INSTALLER else UpdateInstallStep.SOURCE_SETTINGS)
                .also { step -> active = step }
        }
    }

    fun returned(): UpdateInstallStep? = active.also { active = null }
}

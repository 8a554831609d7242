/*
 * Returns SystemClock.uptimeMillis, which does not count deep sleep and does not shift when the
 * wall clock changes.
 */
package net.zendalor.iptv.dev.ui

import android.os.SystemClock

internal object GuideGestureClock : () -> Long {
    override fun invoke(): Long = SystemClock.uptimeMillis()
}

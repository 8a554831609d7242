/*
 * Provides one HoldBackAccess to the whole Compose tree and feeds it key events from the main
 * window and from any dialog window. HoldBackHost builds the access with coroutine timers and an
 * uptime clock, then publishes it through onAccess and LocalHoldBack. It cancels the access when
 * it leaves composition or when the lifecycle stops. holdBackBridge tags each window's keys with a
 * per-window token and cancels that window's pending work when the window loses focus or is
 * disposed. bindWindow wraps a dialog's Window.callback so keys sent to that window also arrive.
 */
package net.zendalor.iptv.dev.ui

import android.os.SystemClock
import android.view.Window
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreInterceptKeyBeforeSoftKeyboard
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Reading this without a provider throws, so callers must sit inside HoldBackHost.
 */
internal val LocalHoldBack = staticCompositionLocalOf<HoldBackAccess> {
    error("HoldBackHost must own the application content")
}

@Composable
internal fun HoldBackHost(
    onAccess: (HoldBackAccess) -> () -> Unit = { {} },
    content: @Composable () -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // The access is keyed on the composition scope, so it survives recomposition and its timers
    // end with that scope. Each scheduled timer returns a canceller that cancels its job.
    val access = remember(coroutineScope) {
        HoldBackAccess(
            schedule = { delayMillis, action ->
                val job = coroutineScope.launch {
                    // A non-positive delay still yields once before the action runs.
                    if (delayMillis <= 0L) yield()
                    delay(delayMillis)
                    action()
                };
                { job.cancel() }
            },
            nowMs = SystemClock::uptimeMillis,
        )
    }
    // Holding onAccess as updated state lets the effect call the latest callback without
    // restarting and publishing the access again.
    val currentOnAccess = rememberUpdatedState(onAccess)
    DisposableEffect(access) {
        // The function that onAccess returns is kept and called on dispose, after the access is
        // cancelled.
        val unpublish = currentOnAccess.value(access)
        onDispose {
            access.cancel()
            unpublish()
        }
    }
    // Pending timers are cancelled when the lifecycle stops.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, access) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) access.cancel()
        }
        lifecycle.addObserver(observer)
        onDispose {
            access.cancel()
            lifecycle.removeObserver(observer)
        }
    }
    CompositionLocalProvider(LocalHoldBack provides access) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .holdBackBridge(access),
        ) {
            content()
        }
    }
}

/**
 * Owned Dialog windows receive their KeyEvents from the nested Android Window,
 * not the host Activity, so their window callback is bridged as well.
 */
@Composable
internal fun Modifier.holdBackBridge(access: HoldBackAccess = LocalHoldBack.current): Modifier {
    val view = LocalView.current
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // The main window shares mainWindowKey, while each dialog window gets its own token per access
    // and window. Calling cancelWindow for one window therefore leaves other windows' pending work
    // alone.
    val windowToken: Any = if (dialogWindow == null) {
        access.mainWindowKey
    } else {
        remember(access, dialogWindow) { Any() }
    }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    DisposableEffect(access, dialogWindow, windowToken) {
        // Only a dialog window is bound. Without one, unbind does nothing.
        val unbind = dialogWindow?.let { access.bindWindow(it, windowToken) } ?: {}
        onDispose {
            unbind()
            access.cancelWindow(windowToken)
        }
    }
    // This re-runs on every focus change, and losing focus cancels this window's pending work.
    LaunchedEffect(access, windowToken, windowFocused) {
        if (!windowFocused) access.cancelWindow(windowToken)
    }
    return this.onPreInterceptKeyBeforeSoftKeyboard { event ->
        access.onKey(event.nativeKeyEvent, windowToken)
    }
}

internal fun HoldBackAccess.bindWindow(window: Window, windowToken: Any): () -> Unit {
    // A window with no callback is left unchanged, and the returned function does nothing.
    val current = window.callback ?: return {}
    val bridge = HoldBackWindowCallback(current) { event ->
        onKey(event, windowToken, HoldBackDispatchStage.NORMAL)
    }
    window.callback = bridge
    // This flag makes the returned function idempotent, so a second call neither cancels nor
    // restores again.
    var detached = false
    return {
        if (!detached) {
            detached = true
            bridge.detach()
            cancelWindow(windowToken)
            // Restore the original callback only if nothing replaced the bridge since.
            if (window.callback === bridge) window.callback = current
        }
    }
}

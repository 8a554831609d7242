/*
 * Wraps observable state holding an optional composable notice body.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class NoticeSlot(val content: State<(@Composable () -> Unit)?>)

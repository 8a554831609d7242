/*
 * Defines integer codes for the service actions and builds the ordered list of actions to show. A
 * remembered selection state starts at EDIT.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember

const val TV_SERVICE_ACTION_EDIT = 0

const val TV_SERVICE_ACTION_DEFAULT = 1

const val TV_SERVICE_ACTION_ADD = 2

const val TV_SERVICE_ACTION_RECONNECT = 3

const val TV_SERVICE_ACTION_SYNC = 4

const val TV_SERVICE_ACTION_REMOVE = 5

/**
 * Edit, default and add always come first and remove always comes last. For example,
 * connected=false and syncAvailable=true gives [0,1,2,3,4,5], while connected=true and
 * syncAvailable=false gives [0,1,2,5].
 */
internal fun tvServiceActionOrder(
    connected: Boolean,
    syncAvailable: Boolean
): List<Int> = buildList {
    add(TV_SERVICE_ACTION_EDIT)
    add(TV_SERVICE_ACTION_DEFAULT)
    add(TV_SERVICE_ACTION_ADD)
    if (!connected) {
        add(TV_SERVICE_ACTION_RECONNECT)
    }
    if (syncAvailable) {
        add(TV_SERVICE_ACTION_SYNC)
    }
    add(TV_SERVICE_ACTION_REMOVE)
}

@Composable
internal fun rememberTvServiceActionSelection(actions: List<Int>): MutableState<Int> =
    remember(actions) {
        mutableIntStateOf(TV_SERVICE_ACTION_EDIT)
    }

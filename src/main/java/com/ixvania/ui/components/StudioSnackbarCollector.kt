/*
 * Mirrors snackbar messages to system notifications: the host's effect watches the current message
 * as a snapshot flow, and the collector forwards non-blank values to Notifier.mirror.
 */
package com.ixvania.ui.components

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import com.ixvania.notify.Notifier
import kotlinx.coroutines.flow.FlowCollector

/**
 * Непустые сообщения snackbar'ов дублируются в системные уведомления.
 */
internal object StudioSnackbarCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank()) Notifier.mirror(value)
    }
}

/** Snackbar в стиле Studio; каждое сообщение уходит и в [Notifier.mirror]. */
@Composable
fun StudioSnackbarHost(state: SnackbarHostState) {
    LaunchedEffect(state) {
        // snapshotFlow emits only when the message changes, so each shown snackbar is mirrored
        // once; the null that follows when it closes is dropped by emit.
        snapshotFlow { state.currentSnackbarData?.visuals?.message }.collect(StudioSnackbarCollector)
    }
    SnackbarHost(state, snackbar = ComponentLambdas.studioSnackbar)
}

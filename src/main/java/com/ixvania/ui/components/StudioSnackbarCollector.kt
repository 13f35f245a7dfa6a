package com.ixvania.ui.components

import com.ixvania.notify.Notifier
import kotlinx.coroutines.flow.FlowCollector

/**
 * Непустые сообщения snackbar'ов дублируются в системные уведомления.
 */
internal object StudioSnackbarCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null, empty and whitespace-only values are dropped and never mirrored.
        if (!value.isNullOrBlank()) Notifier.mirror(value)
    }
}

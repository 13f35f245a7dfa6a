/*
 * Shows each emitted string as a snackbar, and emit suspends in showSnackbar, so messages appear
 * one after another.
 */
package com.ixvania.store

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector<T>(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}

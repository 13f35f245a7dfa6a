/*
 * Runs one purchase at a time. storeAppBuy sets the busy flag, asks the Producer page for an id
 * token, then launches buyOffer in the given scope. buyOffer calls StoreBilling.buy and writes the
 * outcome text to status; only on success does it refresh the page balance and show a snackbar.
 */
package com.ixvania.store

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.ixvania.ui.producer.ProducerJs
import com.ixvania.ui.producer.ProducerWeb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun buyOffer(
    offer: Offer,
    token: String,
    snackbar: SnackbarHostState,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val outcome = StoreBilling.buy(offer, token)
        when (outcome) {
            is StoreBilling.Outcome.Success -> {
                storeAppSetStatus(status, outcome.message)
                // После успешной покупки обновляем баланс на странице.
                ProducerJs.refreshBalance(ProducerWeb.peek())
                snackbar.showSnackbar(outcome.message)
            }
            is StoreBilling.Outcome.Error -> storeAppSetStatus(status, outcome.message)
            StoreBilling.Outcome.Cancelled -> storeAppSetStatus(status, "Покупка отменена")
        }
    } catch (e: Exception) {
        // Uses the exception class name when the message is null.
        storeAppSetStatus(status, "Ошибка покупки: ${e.message ?: e.javaClass.simpleName}")
    } finally {
        // This runs after success, error, cancellation or a thrown exception alike; otherwise busy
        // would stay true and storeAppBuy would ignore every later tap.
        storeAppSetBusy(busy, false)
    }
}

/**
 * Starts a purchase unless one is running: takes the Producer page's id token, then runs
 * buyOffer in scope.
 */
internal fun storeAppBuy(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    offer: Offer,
) {
    // A second tap while a purchase runs returns here, before any token request.
    if (busy.value) return
    storeAppSetBusy(busy, true)
    ProducerJs.requestIdToken(ProducerWeb.peek()) { token ->
        scope.launch { buyOffer(offer, token.orEmpty(), snackbar, status, busy) }
    }
}

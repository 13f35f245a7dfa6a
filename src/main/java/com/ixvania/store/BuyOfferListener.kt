/*
 * Holds the purchase state, scope and snackbar, letting a buy action pass as an (Offer) -> Unit
 * that forwards each offer to storeAppBuy.
 */
package com.ixvania.store

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class BuyOfferListener(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Offer) -> Unit {
    override fun invoke(offer: Offer) { storeAppBuy(busy, status, scope, snackbar, offer) }
}

package com.ixvania.store

import android.content.Intent

object StoreBilling {
    // Заглушки: цен нет, покупка всегда возвращает ошибку.
    suspend fun prices(): Map<String, String> = emptyMap()

    /**
     * Purchase result. Cancelled carries no message, so callers supply their own text.
     */
    sealed interface Outcome {
        data class Success(val message: String) : Outcome
        data class Error(val message: String) : Outcome
        data object Cancelled : Outcome
    }

    suspend fun buy(offer: Offer, idToken: String): Outcome =
        Outcome.Error(UNPAID)

    /**
     * Purchase with the Producer page's id token (null when the page gave none); progress texts go
     * to [onProgress]. The stand-in answers unpaid, like the two-argument form.
     */
    suspend fun buy(offer: Offer, idToken: String?, onProgress: (String) -> Unit = {}): PurchaseResult =
        PurchaseResult.Error(UNPAID)

    fun proceedIntent(intent: Intent?) {}

    private const val UNPAID = "Оплата в этой версии приложения недоступна — она появится в версии из RuStore"
}

/** Оплаченный тариф; productId — id оплаченного предложения. */
data class Tariff(val productId: String)

/** Result of [StoreBilling.buy] with progress: the paid tariff with its receipt, or an error text. */
sealed interface PurchaseResult {
    data class Ok(val tariff: Tariff, val displayPrice: String, val orderId: String, val intentId: String?) : PurchaseResult
    data class Error(val message: String) : PurchaseResult
}

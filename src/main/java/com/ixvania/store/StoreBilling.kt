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
        Outcome.Error("Оплата в этой версии приложения недоступна — она появится в версии из RuStore")

    fun proceedIntent(intent: Intent) {}
}

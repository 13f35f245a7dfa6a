package com.ixvania.store

/**
 * A purchasable item; subscription separates subscriptions from one-time offers.
 */
data class Offer(
    val id: String,
    val title: String,
    val subtitle: String,
    /** Запасная цена, пока реальная неизвестна. */
    val fallbackPrice: String,
    val badge: String? = null,
    val subscription: Boolean = false,
)

/*
 * Renders a fixed catalog of offers as cards, each with a price and a buy button. The price comes
 * from prices keyed by offer id when the store has delivered one, otherwise from the hard-coded
 * fallback. The screen keeps no state of its own and reports taps through onBuy and onLater.
 * Whether onLater is present also decides if it pads itself from the system bars as a standalone
 * screen.
 */
package com.ixvania.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvania.ui.components.PrimaryButton
import com.ixvania.ui.components.SectionCard
import com.ixvania.ui.components.Tag
import com.ixvania.ui.components.TextAction
import com.ixvania.ui.theme.Studio

/** Каталог предложений; id — ключи цен из [StoreBilling.prices]. */
internal val OFFERS = listOf(
    Offer("pro_month", "38.PRO на месяц", "Продюсер, голоса и видео без ограничений", "299 ₽", subscription = true),
    Offer("pro_year", "38.PRO на год", "То же на 12 месяцев — два месяца в подарок", "2 490 ₽", badge = "Выгодно", subscription = true),
    Offer("pro_forever", "38.PRO навсегда", "Один платёж, без продлений", "4 990 ₽"),
)

/**
 * Пейвол: предложения с ценой ([prices] по id, иначе запасная), кнопка покупки у каждого.
 * Пока [busy], кнопки заняты спиннером; [err] — текст последней ошибки; «Позже» есть только
 * при [onLater] (этап онбординга).
 */
@Composable
fun PaywallScreen(
    prices: Map<String, String>,
    busy: Boolean,
    err: String?,
    onBuy: (Offer) -> Unit,
    onLater: (() -> Unit)?,
) {
    // The backdrop is drawn first, so the scrolling column sits on top of it.
    Box(Modifier.fillMaxSize().background(Studio.bg)) {
        StudioBackdrop()
        Column(
            // Отдельным экраном пейвол сам отступает от системных панелей, во вкладке это делает Scaffold.
            Modifier.fillMaxSize().then(if (onLater != null) Modifier.systemBarsPadding() else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("38.PRO", color = Studio.text, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text("Все возможности Продюсера, голосов и видео", color = Studio.muted, style = MaterialTheme.typography.bodyLarge)
            // Cards appear in OFFERS order, and a badge tag is shown only for offers that have
            // one.
            OFFERS.forEach { offer ->
                SectionCard(
                    offer.title,
                    trailing = offer.badge?.let { b -> { Tag(b, color = Studio.onAccent, bg = Studio.accent) } },
                ) {
                    Text(offer.subtitle, color = Studio.muted, style = MaterialTheme.typography.bodyMedium)
                    // If prices lacks "pro_year", for example, the line shows "2 490 ₽ ·
                    // подписка"; one-off offers get the other suffix.
                    Text(
                        (prices[offer.id] ?: offer.fallbackPrice) + if (offer.subscription) " · подписка" else " · разово",
                        color = Studio.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // busy is shared, so every button shows the loading state at once, not only
                    // the one that was tapped.
                    PrimaryButton(
                        if (offer.subscription) "Оформить" else "Купить",
                        onClick = { onBuy(offer) },
                        modifier = Modifier.fillMaxWidth(),
                        loading = busy,
                    )
                }
            }
            // The last error stays below the cards until the caller passes null.
            if (err != null) Text(err, color = Studio.err, style = MaterialTheme.typography.bodyMedium)
            if (onLater != null) {
                // Shown only when the caller supplied onLater.
                TextAction("Позже", onClick = onLater, modifier = Modifier.align(Alignment.CenterHorizontally), color = Studio.muted)
            }
        }
    }
}

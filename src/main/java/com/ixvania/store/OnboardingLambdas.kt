package com.ixvania.store

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

/**
 * ComposableSingletons-ы тела пейджера онбординга. Kotlin выносит лямбды БЕЗ захвата
 * в синглтон-поля: без них каждая рекомпозиция страницы аллоцировала бы новый объект лямбды.
 */
internal object OnboardingLambdas {

    /**
     * Assumes the pager's page count never exceeds SLIDES.size.
     */
    val slidePage: @Composable PagerScope.(Int) -> Unit = { page ->
        SlideView(SLIDES[page])
    }
}

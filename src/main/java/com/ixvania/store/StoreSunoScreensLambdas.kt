/*
 * Holds the fixed composable content that the Suno store screen passes to its lazy list and bottom
 * sheet. That content covers placeholder rows while loading, the notice for an empty feed, a
 * paging spinner and the sheet's drag handle. Each is a val on one object, so callers get the same
 * lambda instance on every recomposition.
 */
package com.ixvania.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixvania.ui.components.EmptyState
import com.ixvania.ui.components.SkeletonRow
import com.ixvania.ui.theme.Studio

/**
 * ComposableSingletons-ы экрана Suno. Kotlin выносит лямбды БЕЗ захвата переменных в
 * синглтон-поля: без них каждая рекомпозиция аллоцировала бы новый объект лямбды.
 */
internal object StoreSunoScreensLambdas {

    /**
     * Loading placeholder. The item index is ignored, so every skeleton row looks the same.
     */
    val skeletonRow: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        SkeletonRow()
    }

    /**
     * The icon and texts are constants, so this item captures nothing and one instance is shared.
     */
    val emptyFeed: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Filled.LibraryMusic,
            "Пока пусто",
            "Отправь песню из Продюсера и нажми Create в Suno — треки появятся здесь.",
        )
    }

    /**
     * Spinner centred in a full-width row with 16 dp padding. It takes no item arguments.
     */
    val loadingMore: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            // The row's height comes from the padding around the spinner: 16 + 20 + 16 = 52 dp.
            // The 2 dp stroke keeps the small ring thin.
            CircularProgressIndicator(Modifier.size(20.dp), color = Studio.accent, strokeWidth = 2.dp)
        }
    }

    /**
     * 36×4 dp bar with a 2 dp corner radius. That radius is half the 4 dp height, so both ends are
     * fully rounded.
     */
    val dragHandle: @Composable () -> Unit = {
        Box(
            Modifier.padding(top = 10.dp, bottom = 6.dp).size(36.dp, 4.dp)
                .clip(RoundedCornerShape(2.dp)).background(Studio.line2),
        )
    }
}

/*
 * Shows a first-run onboarding screen that pages through a fixed list of four slides and calls
 * onFinish when the user skips or passes the last one. One pager state is remembered in
 * OnboardingScreen, and its currentPage feeds the page counter, the progress segments and the
 * label and action of the bottom button. SLIDES sets the order and the number of pages. SlideView
 * lays out a single slide, and StudioBackdrop paints a grid and glow behind everything.
 */
package com.ixvania.store

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvania.ui.components.PrimaryButton
import com.ixvania.ui.components.TextAction
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.mono
import kotlinx.coroutines.launch

/**
 * The list's size sets the pager page count, the counter total and the number of progress
 * segments, and its lastIndex decides when the button finishes. Adding or removing an entry
 * therefore updates every one of those without further changes.
 */
internal val SLIDES = listOf(
    Slide(
        Icons.Filled.AutoAwesome,
        "Продюсер\nдля Suno",
        "Ты придумываешь идею — Продюсер пишет текст и стиль, которые Suno понимает с полуслова.",
        listOf("Тексты с разметкой [Verse] / [Chorus]", "Точный стиль: жанр, инструменты, вокал", "Название и исключённые стили"),
    ),
    Slide(
        Icons.Filled.GraphicEq,
        "Голоса\nи дуэты",
        "Настрой, кто поёт: мужской или женский вокал, дуэт, хор, подача и эмоция — всё размечено по партиям.",
        listOf("Один голос или дуэт", "Подача: от шёпота до крика", "Твой голос из Suno по умолчанию"),
    ),
    Slide(
        Icons.Filled.Album,
        "Альбомы\nи пресеты",
        "Пресеты жанров и настроения, альбом из нескольких песен в одном стиле и кавер для своих текстов.",
        listOf("Десятки жанров и пресетов", "Альбом целиком за один раз", "Анализ референса по звучанию"),
    ),
    Slide(
        Icons.Filled.Send,
        "В Suno\nодной кнопкой",
        "Войди в свой Suno прямо в приложении. «Отправить в Suno» сама заполнит текст, стиль и название — останется нажать Create.",
        listOf("Твой аккаунт Suno и твои кредиты", "Ничего не нужно копировать", "Модели v5.5 и v6"),
    ),
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // The page-count lambda returns SLIDES.size. This one state object is read by the counter, the
    // segments and the button, so they all follow the same page.
    val state = rememberPagerState { SLIDES.size }
    // The scope is tied to this composition. It is needed because animateScrollToPage is a suspend
    // function and the button's onClick is not.
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .fillMaxSize()
            .background(Studio.bg),
    ) {
        // The backdrop is the first child of the Box, so the Column below is drawn over it.
        StudioBackdrop()
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp)) {
            // Top bar: counter + skip
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // currentPage is zero-based, so one is added. %02d pads to two digits, so the
                // first page shows "01 / 04".
                Text(
                    "%02d / %02d".format(state.currentPage + 1, SLIDES.size),
                    color = Studio.faint, fontFamily = mono, fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // Skipping calls the same onFinish as the last-page button, without moving the
                // pager.
                TextAction("Пропустить", onClick = onFinish, color = Studio.muted)
            }

            // Slides
            // The page lambda captures nothing, so one shared instance serves every recomposition.
            HorizontalPager(state = state, modifier = Modifier.weight(1f), pageContent = OnboardingLambdas.slidePage)

            // Progress segments
            Row(
                Modifier.fillMaxWidth().padding(vertical = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every segment up to and including the current page is filled with the accent
                // colour. On the second page (index 1), segments 0 and 1 are lit and segments 2
                // and 3 stay in the line colour.
                SLIDES.indices.forEach { i ->
                    Box(
                        Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (i <= state.currentPage) Studio.accent else Studio.line),
                    )
                }
            }

            // isLast is recomputed on each recomposition and captured by onClick. On the last page
            // the click finishes, so the scroll to currentPage + 1 never targets an index past
            // lastIndex.
            val isLast = state.currentPage == SLIDES.lastIndex
            PrimaryButton(
                if (isLast) "Начать" else "Дальше",
                onClick = {
                    if (isLast) onFinish()
                    else scope.launch { state.animateScrollToPage(state.currentPage + 1) }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Stacks one slide's icon tile, title, body text and bullet list, and centres the whole stack
 * vertically in the page.
 */
@Composable
internal fun SlideView(s: Slide) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(16.dp))
                .background(Studio.accentDim)
                .border(1.dp, Studio.accent.copy(alpha = 0.4f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null, so the icon is treated as decorative.
            Icon(s.icon, null, tint = Studio.accent, modifier = Modifier.size(30.dp))
        }
        Spacer(Modifier.height(28.dp))
        Text(s.title, color = Studio.text, fontSize = 38.sp, lineHeight = 42.sp, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(14.dp))
        Text(s.text, color = Studio.muted, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each bullet gets its own row, with a 6dp accent square as the marker.
            s.bullets.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(RoundedCornerShape(1.dp)).background(Studio.accent))
                    Spacer(Modifier.width(12.dp))
                    Text(b, color = Studio.text2, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Draws a grid, a top-right glow and a fade at the bottom, filling whatever size it is given.
 */
@Composable
fun StudioBackdrop() {
    // Subtle grid + glow.
    Canvas(Modifier.fillMaxSize()) {
        // The step is converted from dp to pixels. At density 3 on a 1080px-wide canvas, the step
        // is 144px, giving vertical lines at 0, 144 and so on up to 1008, which makes 8 lines.
        val step = 48.dp.toPx()
        var x = 0f
        while (x < size.width) {
            drawLine(Studio.line.copy(alpha = 0.35f), Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            x += step
        }
        var y = 0f
        while (y < size.height) {
            drawLine(Studio.line.copy(alpha = 0.35f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += step
        }
        // The glow is centred at 85% of the width on the top edge, with a radius of 90% of the
        // width, so it fades out before reaching the left side.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Studio.accent.copy(alpha = 0.10f), Color.Transparent),
                center = Offset(size.width * 0.85f, 0f),
                radius = size.width * 0.9f,
            ),
        )
        // Fades from transparent at 45% of the height to the solid background colour at the bottom
        // edge, hiding the lower grid behind the progress bar and button.
        drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Studio.bg), startY = size.height * 0.45f, endY = size.height))
    }
}

package com.ixvania.video

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixvania.ui.theme.Studio

/**
 * Экран Gemini: общий WebView из [GeminiWeb] на всю площадь, с полоской прогресса загрузки.
 */
@Composable
fun GeminiScreen() {
    val ctx = LocalContext.current
    // Reading intValue here subscribes this composable, so a new generation or progress value
    // triggers recomposition.
    val gen = GeminiWeb.generation.intValue // читаем → пересборка при смене поколения
    val loadProgress = GeminiWeb.loadProgress.intValue

    Box(Modifier.fillMaxSize().background(Studio.bg)) {
        // A new generation discards the old AndroidView and runs the factory again, picking up
        // whatever GeminiWeb.get returns now.
        key(gen) {
            // A View can have only one parent, so the shared WebView is detached from any previous
            // tree before AndroidView adds it.
            AndroidView(
                factory = {
                    GeminiWeb.get(ctx).apply {
                        (parent as? ViewGroup)?.removeView(this) // отсоединить от прошлого дерева
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Тонкая полоска прогресса поверх страницы, пока грузится Gemini.
        if (loadProgress < 100) {
            // Progress 0–100 maps to 0f–1f, so 45 draws 0.45 of the bar. The bar disappears at
            // 100. The empty drawStopIndicator leaves no end dot.
            LinearProgressIndicator(
                progress = { loadProgress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopCenter),
                color = Studio.accent,
                trackColor = Studio.bg,
                drawStopIndicator = {},
            )
        }
    }
}

/**
 * Полноэкранный вход в Gemini: шапка с подсказкой и кнопкой [onDone], под ней [GeminiScreen].
 */
@Composable
fun GeminiLoginScreen(onDone: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Studio.bg)) {
        Row(
            Modifier.fillMaxWidth().background(Studio.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Вход в Gemini",
                    color = Studio.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Войдите в аккаунт Google с подпиской Gemini. Дальше всё работает в фоне — сюда " +
                        "возвращаться не нужно.",
                    color = Studio.muted, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            Button(
                onClick = onDone,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Studio.accent, contentColor = Studio.onAccent,
                ),
            ) { Text("Позже") }
        }
        // weight(1f) gives the WebView all the height left under the header row.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GeminiScreen()
        }
    }
}

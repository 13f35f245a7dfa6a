/*
 * Provides the two ways of choosing between the music and video modes. There is a full-screen
 * first-run chooser with two cards, and a compact tab bar for switching later. Both hand the
 * caller one of the AppMode string values. The chooser leaves storing the choice to the caller.
 */
package com.ixvania.video

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvania.store.StudioBackdrop
import com.ixvania.ui.components.SegmentedTabs
import com.ixvania.ui.theme.Studio

/** Выбор режима при первом входе: «Музыка» или «Видео»; [onPick] получает значение из [AppMode]. */
@Composable
fun ModeChooser(onPick: (String) -> Unit) {
    // The backdrop is drawn first, so the column of texts and cards sits on top of it.
    Box(Modifier.fillMaxSize().background(Studio.bg)) {
        StudioBackdrop()
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        ) {
            Text("Что будем делать?", color = Studio.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Режим можно сменить в любой момент сверху экрана.", color = Studio.muted, style = MaterialTheme.typography.bodyMedium)
            // Each card passes its AppMode constant, never the displayed label.
            ModeCard(Icons.Filled.LibraryMusic, "Музыка", "Продюсер, Suno, голоса и библиотека") { onPick(AppMode.MUSIC) }
            ModeCard(Icons.Filled.Movie, "Видео", "Клипы и картинки через Gemini") { onPick(AppMode.VIDEO) }
        }
    }
}

@Composable
private fun ModeCard(icon: ImageVector, title: String, text: String, onClick: () -> Unit) {
    // Clip, background and border share the 14 dp shape, so the fill, outline and ripple all round
    // the same way.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Studio.surface)
            .border(1.dp, Studio.line, RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the title and text carry the meaning.
        Icon(icon, null, tint = Studio.accent, modifier = Modifier.size(30.dp))
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, color = Studio.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = Studio.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Верхняя панель переключения режимов «Музыка» / «Видео». */
@Composable
fun ModeSwitchBar(mode: String, onSwitch: (String) -> Unit) {
    // The order here must match the label list below: tab index i means modes[i] and the i-th
    // label.
    val modes = listOf(AppMode.MUSIC, AppMode.VIDEO)
    SegmentedTabs(
        listOf("Музыка", "Видео"),
        modes.indexOf(mode),
        { i -> if (modes[i] != mode) onSwitch(modes[i]) },
        Modifier.background(Studio.surface).statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

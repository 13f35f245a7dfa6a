/*
 * Composables for a track list: TrackRow draws one song as a row with cover, title, tags, a status
 * line, a round listen button and an overflow icon; ListDivider separates such rows; PendingBanner
 * reports how many songs are still generating. TrackRow keeps no state of its own, since the
 * caller supplies the pending, playing, loading, cached and external flags and both callbacks.
 * Tapping the row or the overflow icon calls onOpen, while only the round button calls onPlay.
 */
package com.ixvania.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvania.data.Song
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall

/**
 * Один трек (строка в списке). pending — трек ещё генерируется.
 */
@Composable
fun TrackRow(
    song: Song,
    pending: Boolean,
    playing: Boolean,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    external: Boolean = false,
    loading: Boolean = false, // трек загружается — вместо иконки показываем спиннер
    cached: Boolean = false,  // трек доступен офлайн — показываем тег
) {
    // clickable comes before padding, so the whole padded area of the row, not just its content,
    // responds to a tap and shows the ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverArt(song.imageUrl, song.id, 52.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the cover and buttons, so long
        // titles ellipsize instead of pushing the buttons out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                song.title,
                color = Studio.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The tags line appears only when tags is non-null and not blank; an empty string
            // draws nothing.
            song.tags?.takeIf { it.isNotBlank() }?.let { tags ->
                Text(
                    tags,
                    color = Studio.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Branch order matters: a failed song shows the error tag even if pending is true,
                // so a failed track never shows the generating dot.
                when {
                    song.isFailed -> Tag("ошибка", Studio.err, Studio.err.copy(alpha = 0.12f))
                    pending -> {
                        PulseDot(size = 6.dp)
                        Text("генерируется", color = Studio.accentHi, style = monoSmall)
                    }
                    else -> {
                        // Duration is multiplied by 1000 and truncated to Long before formatTime,
                        // e.g. 95.5 becomes 95500. Null parts are dropped, so with both model and
                        // duration null meta is empty and the next line draws nothing.
                        val meta = listOfNotNull(song.model, song.duration?.let { formatTime((it * 1000).toLong()) })
                            .joinToString("  ·  ")
                        if (meta.isNotBlank()) Text(meta, color = Studio.faint, style = monoSmall, maxLines = 1)
                    }
                }
                // These tags are added after whichever status branch ran, so an upload or offline
                // tag can sit next to the error, pending or metadata text.
                if (song.type == "upload") Tag("запись")
                if (cached) Tag("офлайн", Studio.ok, Studio.ok.copy(alpha = 0.12f))
            }
            // Для неудачного трека показываем текст ошибки из song.error.
            song.error?.takeIf { song.isFailed && it.isNotBlank() }?.let { err ->
                Text(
                    err,
                    color = Studio.err,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Without a progress value the bar is indeterminate; it only signals that generation
            // is running.
            if (pending) {
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(2.dp),
                    color = Studio.accent,
                    trackColor = Studio.line,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // Кнопка слушания — не для failed. Готовый трек — play/pause; внешний — OpenInNew.
        if (!song.isFailed) {
            // When playing, the circle is filled with the accent colour; otherwise it gets a thin
            // outline. The two then() calls are mutually exclusive, so exactly one style applies.
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .then(if (playing) Modifier.background(Studio.accent) else Modifier)
                    .then(if (!playing) Modifier.border(1.dp, Studio.line2, CircleShape) else Modifier)
                    .clickable(role = Role.Button, onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner only replaces the icon; the Box stays clickable, so onPlay can still
                // fire while loading is true.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Studio.accent, strokeWidth = 2.dp)
                } else {
                    // playing is checked before external, so an external track that is playing
                    // shows Pause rather than OpenInNew.
                    val icon = when {
                        playing -> Icons.Filled.Pause
                        external -> Icons.Filled.OpenInNew
                        else -> Icons.Filled.PlayArrow
                    }
                    // The description depends only on playing, so an external track that is not
                    // playing is still announced as "Слушать".
                    val desc = if (playing) "Пауза" else "Слушать"
                    Icon(
                        icon, desc,
                        modifier = Modifier.size(if (external && !playing) 18.dp else 22.dp),
                        tint = if (playing) Studio.onAccent else Studio.text,
                    )
                }
            }
        }
        // «Ещё действия» — открывает трек (onOpen).
        IconBtn(Icons.Filled.MoreVert, "Действия с треком", onOpen, tint = Studio.faint)
    }
}

/**
 * The 86dp start inset equals the row's 20dp start padding plus the 52dp cover plus the 14dp
 * spacer, so the divider begins exactly under the text column.
 */
@Composable
fun ListDivider() {
    // только на текстовой зоне: отступ слева под обложку и внутренний отступ строки
    HorizontalDivider(Modifier.padding(start = 86.dp), thickness = 1.dp, color = Studio.line)
}

@Composable
fun PendingBanner(count: Int) {
    // The outer padding is applied before clip and background, and the inner padding after, so the
    // tinted rounded box is inset 16dp from the screen edges and its text is inset a further 14dp.
    Row(
        Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Studio.accentDim)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PulseDot()
        Spacer(Modifier.width(10.dp))
        // count is printed as given, with no special case for zero or negatives; whether to show
        // the banner at all is left to the caller.
        Text("Генерируется: $count — обновится само", color = Studio.accentHi, style = MaterialTheme.typography.bodyMedium)
    }
}

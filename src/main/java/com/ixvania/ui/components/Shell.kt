/*
 * Two bottom-of-screen Compose pieces live here: a tab strip with one equal-width column per
 * TabItem that reports taps by index, and a mini player that watches a Player's state flow and
 * controls it through toggle, stop and seek. The tab bar keeps no state of its own. The caller
 * owns the selected index and must pass back the value given to onSelect before the highlight
 * moves. The mini player draws nothing while the state has no source. It keeps a local drag value
 * so the slider thumb moves freely, and it sends only one seek when the drag ends.
 */
package com.ixvania.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.audio.Player
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall

/** Нижняя навигация — минималистичный ленточный стиль. */
@Composable
fun StudioTabBar(items: List<TabItem>, selected: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(Studio.bg)) {
        HorizontalDivider(thickness = 1.dp, color = Studio.line)
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().height(58.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both onSelect and the comparison with selected use the position i, not the item. A
            // selected value outside 0 until items.size highlights no tab.
            items.forEachIndexed { i, item ->
                val on = i == selected
                // weight(1f) splits the row evenly whatever the title lengths. With 4 items, each
                // column gets a quarter of the width, which is why titles are cut to one line with
                // an ellipsis.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(selected = on, role = Role.Tab, onClick = { onSelect(i) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // акцентная метка над активной иконкой
                    Box(
                        Modifier
                            .width(20.dp)
                            .height(2.dp)
                            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 2.dp, bottomEnd = 2.dp))
                            .background(if (on) Studio.accent else Color.Transparent),
                    )
                    // The 2dp marker above is always laid out and is only transparent when
                    // inactive. Because of this, the icon and title sit at the same height on
                    // selected and unselected tabs.
                    Spacer(Modifier.height(9.dp))
                    Icon(
                        imageVector = item.icon,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (on) Studio.accent else Studio.faint,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        item.title,
                        fontSize = 10.5.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        color = if (on) Studio.text else Studio.faint,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Мини-плеер: обложка, транспорт, тайм-скраб тонким ползунком, кнопка закрыть. */
@Composable
fun MiniPlayer(player: Player) {
    // Each new Player state recomposes this function. collectAsStateWithLifecycle collects only
    // while the lifecycle is at least STARTED by default.
    val st by player.state.collectAsStateWithLifecycle()
    // With no source, the function returns before emitting anything, so the divider and the whole
    // player take no space.
    if (st.source == null) return
    val src = st.source
    // Локальная позиция ползунка во время перетаскивания — без seek на каждый тик.
    var drag by remember(src) { mutableStateOf<Float?>(null) }
    // A duration of 0 is treated as unknown further down, where it hides the slider.
    val maxMs = st.durationMs.toFloat()

    Column(Modifier.fillMaxWidth().background(Studio.surface)) {
        HorizontalDivider(thickness = 1.dp, color = Studio.line)
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoverArt(src = st.image, seed = st.source ?: "", size = 42.dp, radius = 6.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    st.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                    color = Studio.text,
                )
                // During a drag, the time label follows the thumb rather than the player. For
                // example, drag = 65000f gives cur = 65000, so the label shows that time before
                // any seek is sent.
                val cur = (drag ?: st.positionMs.toFloat()).toLong()
                // Any error text wins. Otherwise "загрузка…" appears only while loading with the
                // duration still 0. Once a duration is known, the position/duration pair is shown
                // even while loading. maxLines 2 lets longer errors wrap.
                val info = st.error ?: when {
                    st.loading && st.durationMs == 0 -> "загрузка…"
                    else -> "${formatTime(cur)} / ${formatTime(st.durationMs.toLong())}"
                }
                Text(
                    info,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = monoSmall,
                    color = if (st.error != null) Studio.err else Studio.faint,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Крупный акцентный play/pause: спиннер, пока идёт загрузка.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Studio.accent)
                    .clickable(role = Role.Button) { player.toggle() },
                contentAlignment = Alignment.Center,
            ) {
                // While loading, the spinner replaces the icon, but the circle stays clickable and
                // still calls toggle.
                if (st.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Studio.onAccent)
                } else {
                    val desc = if (st.playing) "Пауза" else "Играть"
                    Icon(
                        imageVector = if (st.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = desc,
                        modifier = Modifier.size(22.dp),
                        tint = Studio.onAccent,
                    )
                }
            }
            IconBtn(Icons.Filled.Close, contentDescription = "Закрыть плеер", onClick = { player.stop() })
        }
        // Тайм-скраб по ширине: тонкий ползунок без подписей точек.
        if (maxMs > 0f) {
            // The value is clamped to keep it inside valueRange. For example, positionMs 185000
            // with duration 180000 puts the thumb at the end. onValueChange only updates drag. The
            // single seek happens in onValueChangeFinished, truncated to whole milliseconds.
            // Clearing drag afterwards hands the thumb back to the player's position.
            Slider(
                value = (drag ?: st.positionMs.toFloat()).coerceIn(0f, maxMs),
                onValueChange = { drag = it },
                onValueChangeFinished = {
                    drag?.let { player.seek(it.toInt()) }
                    drag = null
                },
                valueRange = 0f..maxMs,
                modifier = Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 12.dp),
                colors = studioSliderColors(),
            )
        } else {
            // When the duration is unknown, this gap replaces the slider so the player keeps some
            // bottom spacing.
            Spacer(Modifier.height(8.dp))
        }
    }
}

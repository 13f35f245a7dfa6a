/*
 * Provides the app's shared Compose building blocks: buttons, text fields, sliders, tabs, pickers,
 * headers, and status or placeholder rows, all drawn in Studio theme colours. Most are stateless:
 * the caller passes the current value and gets changes back through a callback. Only ModelPicker
 * keeps its own open state, and only PulseDot runs its own animation. Several are built from the
 * others: SliderRow and VocalGenderRow use Hint, SegmentedTabs and the shared colour helpers, and
 * both buttons share ButtonContent. formatTime is the one plain function.
 */
package com.ixvania.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixvania.data.SunoModel
import com.ixvania.ui.theme.NeonGradient
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.theme.monoSmall
import kotlin.math.roundToInt

/** Время в формате m:ss; отрицательное считается нулём. */
fun formatTime(ms: Long): String {
    // Integer division drops the milliseconds, so 125999 ms gives 125 s. Minutes never roll over
    // into hours: 3700000 ms gives "61:40".
    val s = ms.coerceAtLeast(0) / 1000
    // Seconds are zero-padded to two digits: 125 s gives "2:05", and a negative input gives
    // "0:00".
    return "%d:%02d".format(s / 60, s % 60)
}

/** Мелкий поясняющий текст. */
@Composable
fun Hint(text: String, color: Color = Studio.faint) {
    Text(text, color = color, style = MaterialTheme.typography.bodySmall)
}

/** Карточка раздела: заголовок, необязательное действие справа и содержимое столбцом. */
@Composable
fun SectionCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background and border with the same 14 dp shape, so the fill and outline
    // are both rounded. The padding comes last, so the content sits inside the outline.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Studio.surface)
            .border(1.dp, Studio.line, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header row is only added when there is something to show. With trailing but no
        // title, the empty weighted Text still pushes trailing to the right edge.
        if (title != null || trailing != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = Studio.text,
                    style = MaterialTheme.typography.titleSmall,
                )
                trailing?.invoke()
            }
        }
        // content runs in this Column's scope, so its children get the 10 dp spacing below the
        // header.
        content()
    }
}

/** Основная акцентная кнопка; при loading — спиннер и кнопка неактивна. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // loading disables the button even when enabled is true, so the disabled colours apply while
    // the spinner shows.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Studio.accent,
            contentColor = Studio.onAccent,
            disabledContainerColor = Studio.surface3,
            disabledContentColor = Studio.faint,
        ),
    ) { ButtonContent(text, icon, loading) }
}

/** Та же кнопка на градиенте [NeonGradient]. */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, loading: Boolean = false) {
    // The gradient is painted by the modifier behind a transparent container. The disabled colours
    // match the enabled ones, so during loading only the spinner changes the look.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp).clip(RoundedCornerShape(12.dp)).background(NeonGradient),
        enabled = !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Studio.onAccent,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Studio.onAccent,
        ),
    ) { ButtonContent(text, null, loading) }
}

@Composable
private fun ButtonContent(text: String, icon: ImageVector?, loading: Boolean) {
    // loading takes priority over icon. The spinner and the icon never appear together, and the
    // text always follows them in the Button's row.
    if (loading) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Studio.onAccent, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, fontWeight = FontWeight.SemiBold)
}

/** Текстовая кнопка без фона. */
@Composable
fun TextAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Studio.accent) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text, color = color, fontWeight = FontWeight.Medium)
    }
}

/** Круглая кнопка-иконка 48 dp с обводкой. */
@Composable
fun RoundIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The circle border is drawn after the 48 dp size, so it outlines exactly the button's bounds.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp).border(1.dp, Studio.line2, CircleShape),
    ) {
        Icon(icon, contentDescription, tint = Studio.text)
    }
}

/** Обычная кнопка-иконка. */
@Composable
fun IconBtn(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = Studio.muted,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // The tint is set explicitly, so IconButton's own disabled colour does not reach the icon;
        // the 40% alpha supplies the dimmed look instead.
        Icon(icon, contentDescription, tint = if (enabled) tint else tint.copy(alpha = 0.4f))
    }
}

/** Пульсирующая точка. */
@Composable
fun PulseDot(size: Dp = 8.dp, color: Color = Studio.accent) {
    val pulse = rememberInfiniteTransition(label = "pulse")
    // Alpha goes from 1 to 0.3 in 700 ms and back in reverse, so one full pulse takes 1400 ms.
    val a by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "pulse-alpha",
    )
    // alpha is applied before clip and background, so the whole dot fades.
    Box(Modifier.size(size).alpha(a).clip(CircleShape).background(color))
}

/** Переключатель по индексу. */
@Composable
fun SegmentedTabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The 3 dp padding leaves a strip of the bg colour around the tabs, forming a track.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Studio.bg)
            .padding(3.dp),
    ) {
        tabs.forEachIndexed { i, t ->
            val on = i == selected
            // weight(1f) gives every tab an equal width. A selected index outside 0 until
            // tabs.size highlights nothing, and a click always reports the tapped index.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) Studio.surface3 else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(i) })
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    t,
                    color = if (on) Studio.text else Studio.muted,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Поле ввода во всю ширину. */
@Composable
fun StudioField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    mono: Boolean = false,
    secret: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // secret overrides keyboardType with Password and masks the text. A placeholder slot is only
    // passed when placeholder is non-null.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { p -> { Text(p, color = Studio.faint) } },
        singleLine = singleLine,
        minLines = minLines,
        textStyle = if (mono) MaterialTheme.typography.bodyMedium.copy(fontFamily = com.ixvania.ui.theme.mono)
            else MaterialTheme.typography.bodyMedium,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboardType),
        shape = RoundedCornerShape(10.dp),
        colors = studioFieldColors(),
    )
}

/**
 * Shared by StudioField and ModelPicker so both fields look the same.
 */
@Composable
private fun studioFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Studio.text,
    unfocusedTextColor = Studio.text,
    focusedBorderColor = Studio.accent,
    unfocusedBorderColor = Studio.line2,
    focusedLabelColor = Studio.accent,
    unfocusedLabelColor = Studio.muted,
    cursorColor = Studio.accent,
    focusedContainerColor = Studio.bg,
    unfocusedContainerColor = Studio.bg,
)

/**
 * The tick colours are transparent, so stepped sliders show no tick marks.
 */
@Composable
fun studioSliderColors(): SliderColors = SliderDefaults.colors(
    thumbColor = Studio.accent,
    activeTrackColor = Studio.accent,
    inactiveTrackColor = Studio.line,
    activeTickColor = Color.Transparent,
    inactiveTickColor = Color.Transparent,
)

/** Ползунок 0..100 с подписью и значением. */
@Composable
fun SliderRow(title: String, hint: String, value: Int, onChange: (Int) -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = Studio.text, style = MaterialTheme.typography.bodyMedium)
            Text("$value", color = Studio.accentHi, style = monoSmall)
        }
        Hint(hint)
        // The slider reports floats; rounding and then clamping keeps the callback within 0..100.
        // For example, 42.6 becomes 43 and 100.4 becomes 100.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt().coerceIn(0, 100)) },
            valueRange = 0f..100f,
            colors = studioSliderColors(),
        )
    }
}

/** Выбор модели Suno; недоступные модели неактивны. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPicker(models: List<SunoModel>, selected: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Ключ, которого нет в списке, показывается как есть.
    val shown = models.firstOrNull { it.key == selected }?.name ?: selected
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        // readOnly with the PrimaryNotEditable anchor lets a tap on the field open the menu
        // without bringing up a keyboard.
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = ComponentLambdas.modelLabel,
            trailingIcon = ComponentLambdas.dropDownIcon,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            shape = RoundedCornerShape(10.dp),
            colors = studioFieldColors(),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Models with canUse false are still listed but disabled. A click closes the menu
            // before onSelect runs.
            models.forEach { m ->
                DropdownMenuItem(
                    text = { Text(m.name, color = if (m.key == selected) Studio.accent else Studio.text) },
                    onClick = { open = false; onSelect(m.key) },
                    enabled = m.canUse,
                )
            }
        }
    }
}

/** Пол вокала: null — любой, "m" — мужской, "f" — женский. */
@Composable
fun VocalGenderRow(value: String?, onChange: (String?) -> Unit) {
    val codes = listOf(null, "m", "f")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Hint("Вокал")
        // The indices of codes line up with the labels. A value not in codes gives indexOf -1,
        // which is clamped to 0, so "Любой" is highlighted; picking a tab maps the index back
        // through codes.
        SegmentedTabs(listOf("Любой", "Мужской", "Женский"), codes.indexOf(value).coerceAtLeast(0), { onChange(codes[it]) })
    }
}

/** Заголовок экрана: крупное название, моно-подзаголовок и действия справа. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String,
    actions: @Composable RowScope.() -> Unit = ComponentLambdas.noActions,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all the free width, which pushes actions to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Studio.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Studio.faint, style = monoSmall)
        }
        actions()
    }
}

/** Панель ошибки с действием «Повторить». */
@Composable
fun ErrorPanel(message: String, onRetry: () -> Unit) {
    // The error colour at 10% alpha forms the panel's tint. The smaller end and bottom padding
    // leave room for the Retry button's own touch area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Studio.err.copy(alpha = 0.1f))
            .padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 4.dp),
    ) {
        Text(message, color = Studio.err, style = MaterialTheme.typography.bodyMedium)
        TextAction("Повторить", onRetry, Modifier.align(Alignment.End))
    }
}

/** Пустое состояние по центру. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, tint = Studio.faint, modifier = Modifier.size(40.dp))
        Text(title, color = Studio.text, style = MaterialTheme.typography.titleMedium)
        Text(text, color = Studio.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The action button appears only when both the label and the callback are given.
        if (actionLabel != null && onAction != null) TextAction(actionLabel, onAction)
    }
}

/** Строка проверки: true — успех, false — ошибка, null — нейтрально. */
@Composable
fun StatusLine(ok: Boolean?, text: String) {
    // The when covers true, false and null, so every state gets an icon and a colour.
    val (icon, color) = when (ok) {
        true -> Icons.Filled.CheckCircle to Studio.ok
        false -> Icons.Filled.ErrorOutline to Studio.err
        null -> Icons.Filled.RadioButtonUnchecked to Studio.faint
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // The neutral state uses muted text, and results use text2.
        Text(text, color = if (ok == null) Studio.muted else Studio.text2, style = MaterialTheme.typography.bodySmall)
    }
}

/** Заглушка строки трека, пока список грузится. */
@Composable
fun SkeletonRow() {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 52 dp square and the two bars stand in for the cover, title and subtitle of a track
        // row.
        Box(Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(Studio.surface2))
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.width(160.dp).height(12.dp).clip(RoundedCornerShape(4.dp)).background(Studio.surface2))
            Box(Modifier.width(100.dp).height(10.dp).clip(RoundedCornerShape(4.dp)).background(Studio.surface2))
        }
    }
}

/** Обложка: картинка по [src] поверх градиента, выведенного из [seed]. */
@Composable
fun CoverArt(src: String?, seed: String, size: Dp, radius: Dp = 8.dp) {
    // Masking with 0x7fffffff clears the sign bit, so the remainder is a hue in 0..359 even for
    // negative hash codes. The second colour is 60° further round the circle: h = 330 gives (330 +
    // 60) % 360 = 30.
    val h = (seed.hashCode() and 0x7fffffff) % 360
    // The brush is rebuilt only when seed changes, so each seed always gets the same pair of
    // colours.
    val brush = remember(seed) {
        Brush.linearGradient(
            listOf(Color.hsv(h.toFloat(), 0.55f, 0.55f), Color.hsv(((h + 60) % 360).toFloat(), 0.6f, 0.3f)),
        )
    }
    // The gradient fills the clipped box first; the image is stacked on top of it, filling and
    // cropping to the same bounds.
    Box(Modifier.size(size).clip(RoundedCornerShape(radius)).background(brush)) {
        // Пока картинка грузится или если не загрузилась, виден градиент.
        if (!src.isNullOrBlank()) {
            AsyncImage(
                model = src,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** Маленькая метка-«таблетка». */
@Composable
fun Tag(text: String, color: Color = Studio.muted, bg: Color = Studio.surface3) {
    // RoundedCornerShape(50) rounds each corner by 50% of the size, which gives pill-shaped ends.
    // The padding comes after the background, so the fill extends around the text.
    Text(
        text,
        color = color,
        style = monoSmall,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

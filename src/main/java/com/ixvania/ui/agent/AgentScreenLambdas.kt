/*
 * Keeps the agent screen's fixed icons, thinking indicator and input placeholder as single shared
 * composable values. Each is created once, so the same instance is passed on every recomposition.
 */
package com.ixvania.ui.agent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the agent screen
internal object AgentScreenLambdas {

    /**
     * The Russian label is also the icon's accessibility description.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.DeleteSweep, "Очистить")
    }

    /**
     * Declared on LazyItemScope so it can be passed straight to a lazy list item.
     */
    val thinkingItem: @Composable LazyItemScope.() -> Unit = {
        Text("думаю…", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Has no style of its own, so it takes the text style that the receiving slot provides.
     */
    val inputPlaceholder: @Composable () -> Unit = {
        Text("Сообщение…")
    }

    /**
     * The auto-mirrored Send icon flips in right-to-left layouts. It takes the primary tint from
     * the current theme.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            "Отправить",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

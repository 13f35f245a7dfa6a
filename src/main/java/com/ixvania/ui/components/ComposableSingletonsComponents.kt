package com.ixvania.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ixvania.ui.theme.Studio

@Suppress("unused")
public object ComposableSingletonsComponents {
  /**
   * Empty row content, so the slot that receives it renders nothing.
   */
  internal var lambda_682009411: @Composable RowScope.() -> Unit = @Composable {
  }

  internal var lambda_1903662360: @Composable () -> Unit = @Composable {
    Text("Модель Suno")
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal var lambda_1066677115: @Composable () -> Unit = @Composable {
    androidx.compose.material3.Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
  }

  /**
   * Snackbar with 12dp rounded corners, using Studio theme colours for the container, text, action
   * and dismiss icon.
   */
  internal var lambda_1983180555: @Composable (SnackbarData) -> Unit =
      @Composable { data->
    Snackbar(
      snackbarData = data,
      shape = RoundedCornerShape(12.dp),
      containerColor = Studio.surface3,
      contentColor = Studio.text,
      actionColor = Studio.accentHi,
      dismissActionContentColor = Studio.muted,
    )
  }
}

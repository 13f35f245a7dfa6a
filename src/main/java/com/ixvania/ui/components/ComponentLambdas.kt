/*
 * Shared composable values used by the controls in this package. ModelPicker takes its field label
 * and drop-down arrow from here, and ScreenHeader uses the empty action row as its default.
 * Because they are object fields, each lambda is built once and reused across recompositions.
 */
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
public object ComponentLambdas {
  /**
   * Empty row content, so the slot that receives it renders nothing.
   */
  internal var noActions: @Composable RowScope.() -> Unit = @Composable {
  }

  /**
   * Fixed label of the model picker's read-only text field, shared by every picker instance.
   */
  internal var modelLabel: @Composable () -> Unit = @Composable {
    Text("Модель Suno")
  }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal var dropDownIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
  }

  /**
   * Snackbar with 12dp rounded corners, using Studio theme colours for the container, text, action
   * and dismiss icon.
   */
  internal var studioSnackbar: @Composable (SnackbarData) -> Unit =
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

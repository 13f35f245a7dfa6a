/*
 * Composes the personal flavour's whole UI by handing the shared player to PersonalApp.
 */
package com.ixvania

import android.app.Activity
import androidx.compose.runtime.Composable
import com.ixvania.audio.Player
import com.ixvania.ui.PersonalApp

/**
 * 앱 최상위 컴포저블 (personal flavour): the app's own server, through PersonalApp.
 */
@Composable
fun FlavorApp(activity: Activity, player: Player) {
    PersonalApp(player)
}

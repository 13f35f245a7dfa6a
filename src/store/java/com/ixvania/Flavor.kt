/*
 * Store build's root composable: it ignores the activity and shows StoreApp with the player.
 */
package com.ixvania

import android.app.Activity
import androidx.compose.runtime.Composable
import com.ixvania.audio.Player
import com.ixvania.store.StoreApp

/**
 * 앱 최상위 컴포저블.
 */
@Composable
fun FlavorApp(activity: Activity, player: Player) {
    StoreApp(player)
}

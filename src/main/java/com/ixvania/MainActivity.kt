/*
 * Hosts the app's single Compose screen. onCreate links the activity to WebHost, sets up Notifier,
 * asks for notification permission on a fresh launch, hands the launch intent to FlavorHooks and
 * renders FlavorApp with the injected Player. The later lifecycle callbacks keep Notifier's
 * foreground flag, cookie storage and WebHost attachment in step.
 */
package com.ixvania

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.ixvania.audio.Player
import com.ixvania.notify.Notifier
import com.ixvania.ui.components.WebHost
import com.ixvania.ui.theme.SunoTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var player: Player

    // POST_NOTIFICATIONS(Android 13+) 권한 요청 런처 — 콜드스타트 1회
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 결과는 사용하지 않음 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // WebHost에 액티비티 연결
        WebHost.attach(this)

        // 로컬 알림 초기화
        Notifier.init(this)

        // Runs only on a fresh start with no saved state, so recreating the activity does not ask
        // again. The permission exists from API 33 (Tiramisu), so older versions skip the request.
        if (savedInstanceState == null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // runCatching keeps a failed launch from crashing onCreate. The callback ignores the
            // answer either way.
            runCatching { askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }

        // 시작 인텐트를 flavor 훅(FlavorHooks)으로 전달
        if (savedInstanceState == null) FlavorHooks.onIntent(this, intent)

        setContent {
            SunoTheme {
                FlavorApp(activity = this, player = player)
            }
        }
    }

    /**
     * Intents delivered to the running activity always reach FlavorHooks. The launch intent is
     * forwarded only when there is no saved state.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        FlavorHooks.onIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()
        Notifier.setForeground(true)
    }

    override fun onStop() {
        Notifier.setForeground(false)
        // 백그라운드로 가는 시점에 쿠키를 디스크로 flush
        try { CookieManager.getInstance().flush() } catch (_: Throwable) {}
        super.onStop()
    }

    override fun onDestroy() {
        WebHost.detach(this)
        // Playback stops only when the activity is really finishing, not on a configuration-change
        // recreation.
        if (isFinishing) player.stop()
        super.onDestroy()
    }
}

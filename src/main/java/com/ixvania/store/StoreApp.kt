/*
 * Shows the store's root screen flow. A stage moves from onboarding to paywall to the main screen,
 * and the main screen shows a music or a video mode; the onboarded flag and the chosen mode are
 * saved in the "store" preferences. A one-time effect puts callbacks on the shared web bridge
 * objects, so pages can open file pickers, ask for the microphone, fill Suno and switch tabs. One
 * file-callback slot serves every picker. Purchases run from a busy-guarded lambda through an
 * id-token request into runPurchase on the composition's coroutine scope.
 */
package com.ixvania.store

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import com.ixvania.audio.Player
import com.ixvania.ui.components.MiniPlayer
import com.ixvania.ui.components.StudioSnackbarHost
import com.ixvania.ui.components.StudioTabBar
import com.ixvania.ui.producer.ProducerJs
import com.ixvania.ui.producer.ProducerScreen
import com.ixvania.ui.producer.ProducerWeb
import com.ixvania.ui.theme.Studio
import com.ixvania.video.GeminiLoginScreen
import com.ixvania.video.GeminiWeb
import com.ixvania.video.ModeChooser
import com.ixvania.video.ModeSwitchBar
import com.ixvania.video.VideoScreen
import com.ixvania.video.VideoWeb
import kotlinx.coroutines.launch

/** Корневой Composable магазина: онбординг → пейвол → основной экран
 *  (режимы «Музыка»/«Видео» с таббаром и мини-плеером). */
@Composable
fun StoreApp(player: Player) {
    val context = LocalContext.current
    // Null when the context is not an Activity, so the back handlers' finish calls then do
    // nothing.
    val activity = context as? Activity
    val prefs = remember { context.getSharedPreferences("store", Context.MODE_PRIVATE) }

    // Starts at MAIN only when "onboarded" is true, and only the paywall's onLater writes that
    // flag.
    var stage by rememberSaveable {
        mutableStateOf(if (prefs.getBoolean("onboarded", false)) Stage.MAIN else Stage.ONBOARDING)
    }
    // Tabs and the Gemini flag survive configuration changes through rememberSaveable but are
    // never written to prefs; only the mode reaches disk.
    var tab by rememberSaveable { mutableStateOf(STab.PRODUCER) }
    var vtab by rememberSaveable { mutableStateOf(VTab.CLIP) }
    var geminiOpen by rememberSaveable { mutableStateOf(false) }
    // Kept as a MutableState rather than a delegate so setMode can write it. An unset mode is "",
    // which leads to the ModeChooser.
    val modeState = rememberSaveable { mutableStateOf(prefs.getString("mode", "") ?: "") }
    val mode by modeState
    // One host is shared by Suno download messages, purchase results and the voices screen.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // ── Общий file-picker: коллбэк WebView ждёт результат выбора файла (одноразово). ──
    val fileCb = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // GetContent yields a single Uri or null. Null becomes an empty array so the page always gets
    // an answer, and clearing the slot makes each callback one-shot.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCb.value?.onReceiveValue(if (uri != null) arrayOf(uri) else emptyArray())
        fileCb.value = null
    }
    // Множественный выбор файлов для раздела «Видео».
    val pickMultiLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCb.value?.onReceiveValue(uris.toTypedArray())
        // If nothing is picked, the list is empty and the page gets an empty array.
        fileCb.value = null
    }
    // Сохранённый голос восстанавливаем один раз.
    remember { restoreStoreVoice(context); true }
    // Ответ на запрос микрофона передаём ждущему коллбэку Suno.
    val sunoMicGrant = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    // The grant result is passed once to the waiting Suno callback, which is then dropped.
    val sunoMicLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        sunoMicGrant.value?.invoke(ok); sunoMicGrant.value = null
    }

    // Сообщения загрузок Suno — в снэкбар.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
        // another.
        SunoDownloads.messages.collect { snackbar.showSnackbar(it) }
    }

    // Keyed on Unit, so the bridges are set once. The lambdas write the saveable tab states, which
    // triggers recomposition.
    DisposableEffect(Unit) {
        ProducerWeb.onSend = { json, reply ->
            SunoWeb.fill(context, json)
            tab = STab.SUNO
            reply(true, "Открываю Suno — поля заполнятся сами")
        }
        // Any callback still waiting is answered with null, which WebView treats as cancelled,
        // before the new one takes the slot.
        ProducerWeb.pickFile = { cb ->
            fileCb.value?.onReceiveValue(null)
            fileCb.value = cb
            pickLauncher.launch("*/*")
        }
        // The same lambda is used, so Suno, Producer and Gemini share the single picker and its
        // slot.
        SunoWeb.pickFile = ProducerWeb.pickFile   // Suno использует тот же picker
        // Suno спрашивает микрофон → системный запрос RECORD_AUDIO.
        SunoWeb.askMic = { cb -> sunoMicGrant.value = cb; sunoMicLauncher.launch(Manifest.permission.RECORD_AUDIO) }
        GeminiWeb.pickFile = ProducerWeb.pickFile  // общий picker (single)
        // Uses the same slot as the single picker, so a request from either kind cancels a pending
        // one of the other.
        VideoWeb.pickFile = { cb ->               // множественный picker — раздел «Видео»
            fileCb.value?.onReceiveValue(null)
            fileCb.value = cb
            pickMultiLauncher.launch("*/*")
        }
        // Maps a page request to a mode and a tab; for example "suno" saves mode "music" and
        // selects STab.SUNO. Unknown strings do nothing.
        VideoWeb.onShow = { what ->
            when (what) {
                "gemini" -> { setMode(prefs, modeState, "video"); geminiOpen = true }
                "clip"   -> { setMode(prefs, modeState, "video"); vtab = VTab.CLIP }
                "suno"   -> { setMode(prefs, modeState, "music"); tab = STab.SUNO }
                "library"-> { setMode(prefs, modeState, "music"); tab = STab.LIBRARY }
            }
        }
        // Only clears the slot; a pending callback is not answered here.
        onDispose { fileCb.value = null }
    }

    // Открыть ссылку во вкладке Suno.
    val openUrl: (String) -> Unit = { url ->
        SunoWeb.open(context, url)
        tab = STab.SUNO
    }

    // Цены грузим один раз.
    var prices by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // busy and err use plain remember and reset if the composable leaves the tree.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into the composition and replaces the empty map when StoreBilling
    // answers.
    LaunchedEffect(Unit) { prices = StoreBilling.prices() }

    // Общая покупка для пейвола и вкладок PRO: берём id-token, затем оплачиваем в корутине.
    val buy: (Offer) -> Unit = { offer ->
        if (!busy) {
            // Set before the asynchronous token request, so repeated taps are ignored until
            // runPurchase calls setBusy(false).
            busy = true
            err = null
            // The token may be null; it is passed on to StoreBilling as is.
            ProducerJs.requestIdToken(ProducerWeb.peek()) { idToken ->
                scope.launch {
                    runPurchase(offer, idToken, snackbar, { err = it }, { busy = it })
                }
            }
        }
    }

    when (stage) {
        // Onboarding always leads to the paywall, even for a returning user who has not yet been
        // marked onboarded.
        Stage.ONBOARDING -> OnboardingScreen { stage = Stage.PAYWALL }
        Stage.PAYWALL -> PaywallScreen(
            prices = prices,
            busy = busy,
            err = err,
            onBuy = buy,
            onLater = {
                prefs.edit().putBoolean("onboarded", true).apply()
                stage = Stage.MAIN
            },
        )
        Stage.MAIN -> {
            // ── Режим не выбран → экран выбора Музыка/Видео без таббара ──
            if (mode != "music" && mode != "video") {
                // On the chooser, Back leaves the app.
                BackHandler { activity?.finish() }
                // Writing the mode recomposes into the video or music branch below.
                ModeChooser { m -> setMode(prefs, modeState, m) }
                // The early return from the composable skips everything after it for this pass.
                return
            }
            // ── Режим «ВИДЕО»: свой таббар ──
            if (mode == "video") {
                // Back is tried in order: Gemini history, close Gemini, clip history, return to
                // CLIP, then finish. For example, with Gemini open and no history, it closes
                // Gemini and refreshes it in VideoWeb.
                BackHandler {
                    when {
                        geminiOpen && GeminiWeb.canGoBack() -> GeminiWeb.goBack()
                        geminiOpen -> { geminiOpen = false; VideoWeb.refreshGemini() }
                        vtab == VTab.CLIP && VideoWeb.canGoBack() -> VideoWeb.goBack()
                        vtab != VTab.CLIP -> vtab = VTab.CLIP
                        else -> activity?.finish()
                    }
                }
                Scaffold(
                    topBar = { ModeSwitchBar(mode) { m -> setMode(prefs, modeState, m) } },
                    bottomBar = {
                        Column {
                            MiniPlayer(player)
                            // The selected index is the enum ordinal, so tab bar order follows
                            // VTab's declaration order.
                            StudioTabBar(VTab.entries.map { it.item }, vtab.ordinal) { vtab = VTab.entries[it] }
                        }
                    },
                    snackbarHost = { StudioSnackbarHost(snackbar) },
                    containerColor = Studio.bg,
                ) { inner ->
                    Box(Modifier.fillMaxSize().padding(inner)) {
                        // Gemini и видео живут постоянно; видимость задаёт zIndex, Gemini поверх, когда открыт.
                        Box(Modifier.fillMaxSize().zIndex(if (geminiOpen) 4f else 0f)) {
                            // The close action matches the Back path, hiding Gemini and refreshing
                            // it in VideoWeb.
                            GeminiLoginScreen { geminiOpen = false; VideoWeb.refreshGemini() }
                        }
                        // Layers from the top: Gemini at 4 when open, the PRO paywall at 3, the
                        // video screen at 2 on CLIP and at 1 otherwise.
                        Box(Modifier.fillMaxSize().zIndex(if (vtab == VTab.CLIP) 2f else 1f)) { VideoScreen() }
                        if (vtab == VTab.PRO)
                            // Composed only while PRO is selected, so it drops out of composition
                            // on other tabs.
                            Box(Modifier.fillMaxSize().zIndex(3f)) { PaywallScreen(prices, busy, err, onBuy = buy, onLater = null) }
                    }
                }
                // Stops the music branch from also running in video mode.
                return
            }
            // Back tries Producer history, then Suno history, then jumps to PRODUCER, and finishes
            // only from Producer with no history.
            BackHandler {
                when {
                    tab == STab.PRODUCER && ProducerWeb.canGoBack() -> ProducerWeb.goBack()
                    tab == STab.SUNO && SunoWeb.canGoBack() -> SunoWeb.goBack()
                    tab != STab.PRODUCER -> tab = STab.PRODUCER
                    else -> activity?.finish()
                }
            }
            // ── Режим «МУЗЫКА»: вкладки STab ──
            Scaffold(
                topBar = { ModeSwitchBar(mode) { m -> setMode(prefs, modeState, m) } },
                bottomBar = {
                    Column {
                        MiniPlayer(player)
                        StudioTabBar(STab.entries.map { it.item }, tab.ordinal) { tab = STab.entries[it] }
                    }
                },
                snackbarHost = { StudioSnackbarHost(snackbar) },
                containerColor = Studio.bg,
            ) { inner ->
                Box(Modifier.fillMaxSize().padding(inner)) {
                    // Хост воспроизведения Suno — вне ветвления по вкладкам.
                    SunoPlaybackHost()
                    // Only the selected tab is composed, so switching tabs disposes the previous
                    // screen while the playback host above stays.
                    when (tab) {
                        STab.PRODUCER -> ProducerScreen()
                        STab.SUNO -> SunoScreen()
                        STab.LIBRARY -> StoreLibraryScreen(player, openUrl)
                        STab.VOICES -> StoreVoicesScreen(openUrl, snack = snackbar)
                        STab.PRO -> PaywallScreen(prices, busy, err, onBuy = buy, onLater = null)
                    }
                }
            }
        }
    }
}

/** Пишет режим + сохраняет на диск (переживает убийство процесса). */
private fun setMode(prefs: SharedPreferences, modeState: MutableState<String>, m: String) {
    // Memory is updated first for the UI; apply() then writes to disk asynchronously.
    modeState.value = m
    prefs.edit().putString("mode", m).apply()
}

/** Покупка: оплата через StoreBilling, результат — в снэкбар или в текст ошибки. */
private suspend fun runPurchase(
    offer: Offer,
    idToken: String?,
    snackbar: SnackbarHostState,
    setErr: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    setErr(null)
    // Progress messages from billing are forwarded to the Producer page as they arrive.
    val result = StoreBilling.buy(offer, idToken) { msg -> ProducerJs.sendProduct(ProducerWeb.peek(), msg) }
    when (result) {
        is PurchaseResult.Ok -> {
            // On success, the purchased product id, price, order id and intent id are handed to
            // the Producer page.
            ProducerJs.pushPurchase(
                ProducerWeb.peek(),
                result.tariff.productId,
                result.displayPrice,
                result.orderId,
                intentId = result.intentId,
            )
            // This suspends until the snackbar is dismissed, so busy stays true and further buys
            // stay blocked while it shows.
            snackbar.showSnackbar("Подписка оформлена — 38.PRO активирован")
            setBusy(false)
        }
        is PurchaseResult.Error -> {
            // busy is cleared before the error text is set, so the paywall can retry at once.
            setBusy(false)
            setErr(result.message)
        }
    }
}

// Доступ к состоянию StoreApp для вынесенных обработчиков (BuyOffer*, StoreAppDisposable).
internal fun storeAppSetStatus(status: MutableState<String>, value: String) { status.value = value }

/**
 * Writes the given Boolean state from outside a composable.
 */
internal fun storeAppSetBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/**
 * Reads the waiting file callback, or null when none is waiting.
 */
internal fun storeAppPendingFiles(files: MutableState<ValueCallback<Array<Uri>>?>): ValueCallback<Array<Uri>>? = files.value

/**
 * Replaces the waiting file callback; the old one is not answered.
 */
internal fun storeAppSetPendingFiles(files: MutableState<ValueCallback<Array<Uri>>?>, value: ValueCallback<Array<Uri>>?) { files.value = value }

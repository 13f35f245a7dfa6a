/*
 * Root composable for the personal app: a Scaffold with a mini player and tab bar, where the saved
 * tab picks which screen fills the body. ProducerViewModel messages and SunoDownloads messages
 * both go to one snackbar. While composed, it installs lambdas on the static ProducerWeb and
 * SunoWeb hooks and on producerVm.onCaptcha, routing file picks and mic permission through
 * activity-result launchers and removing them all on dispose. A captcha from the ViewModel fills
 * the Suno page and switches to its tab.
 */
package com.ixvania.ui

import android.app.Activity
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixvania.audio.Player
import com.ixvania.store.SunoDownloads
import com.ixvania.store.SunoPlaybackHost
import com.ixvania.store.SunoScreen
import com.ixvania.store.SunoWeb
import com.ixvania.ui.components.MiniPlayer
import com.ixvania.ui.components.StudioSnackbarHost
import com.ixvania.ui.components.StudioTabBar
import com.ixvania.ui.library.LibraryScreen
import com.ixvania.ui.producer.ProducerScreen
import com.ixvania.ui.producer.ProducerViewModel
import com.ixvania.ui.producer.ProducerWeb
import com.ixvania.ui.settings.SettingsScreen
import com.ixvania.ui.theme.Studio
import com.ixvania.ui.voice.VoiceScreen

@Composable
fun PersonalApp(player: Player) {
    // rememberSaveable keeps the selected tab across configuration changes; a fresh start lands on
    // PRODUCER.
    var tab by rememberSaveable { mutableStateOf(PTab.PRODUCER) }
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Null when the context is not an Activity, so the final back press then does nothing.
    val activity = context as? Activity   // pour fermer l'app au retour depuis l'onglet Producer

    // Message unique renvoyé par le ProducerViewModel.
    val producerVm: ProducerViewModel = hiltViewModel()
    val message by producerVm.message.collectAsStateWithLifecycle()
    // Restarts whenever message changes; consume() runs only after showSnackbar returns, which
    // happens when the snackbar is dismissed or times out.
    LaunchedEffect(message) {
        message?.let { snack.showSnackbar(it); producerVm.consume() }
    }

    // Sélecteur de fichier : le lanceur ouvre l'explorateur, puis renvoie
    // l'URI (ou rien) au callback en attente.
    var pendingFiles by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // GetContent yields at most one Uri, so the WebView callback gets a one-element array, or an
    // empty array if the user cancelled.
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        pendingFiles?.onReceiveValue(if (uri != null) arrayOf(uri) else arrayOf())
        // Cleared so each pending callback is answered only once.
        pendingFiles = null
    }
    // Permission micro de la page Suno
    var micCb by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> micCb?.invoke(granted); micCb = null }
    // Messages de téléchargement → snackbar global
    LaunchedEffect(Unit) { SunoDownloads.messages.collect { snack.showSnackbar(it) } }

    // Câble le pont JS → ViewModel tant que l'écran est composé, et branche
    // onCaptcha pour remplir la page Suno et ouvrir son onglet.
    DisposableEffect(producerVm) {
        ProducerWeb.onSend = { json, reply -> producerVm.sendToSuno(json, reply) }
        // Any earlier pending callback is answered with null before being replaced, so the page
        // that asked first is not left waiting.
        ProducerWeb.pickFile = { cb ->
            pendingFiles?.onReceiveValue(null)
            pendingFiles = cb
            fileLauncher.launch("*/*")
        }
        // Suno shares the same picker and the same pendingFiles slot as Producer.
        SunoWeb.pickFile = ProducerWeb.pickFile
        SunoWeb.askMic = { cb -> micCb = cb; micLauncher.launch(android.Manifest.permission.RECORD_AUDIO) }
        producerVm.onCaptcha = { json ->
            SunoWeb.fill(context, json)
            tab = PTab.SUNO
        }
        // Clears every hook so nothing keeps calling into a disposed composition, and answers any
        // open file request with null.
        onDispose {
            ProducerWeb.onSend = null
            ProducerWeb.pickFile = null
            producerVm.onCaptcha = null
            SunoWeb.pickFile = null
            SunoWeb.askMic = null
            pendingFiles?.onReceiveValue(null)
            pendingFiles = null
        }
    }

    // Back : remonte la nav interne de la web Producer ou Suno ; sinon revient
    // à l'onglet Producer, puis ferme l'activité.
    BackHandler {
        // Order matters: web history first, then return to Producer, then finish. Example: on SUNO
        // with no history, back goes to PRODUCER; a second back there with no history finishes the
        // activity.
        when {
            tab == PTab.PRODUCER && ProducerWeb.canGoBack() -> ProducerWeb.goBack()
            tab == PTab.SUNO && SunoWeb.canGoBack() -> SunoWeb.goBack()
            tab != PTab.PRODUCER -> tab = PTab.PRODUCER
            else -> activity?.finish()
        }
    }

    Scaffold(
        bottomBar = {
            Column {
                MiniPlayer(player)
                StudioTabBar(
                    items = PTab.entries.map { it.item },
                    selected = tab.ordinal,
                    onSelect = { tab = PTab.entries[it] },
                )
            }
        },
        snackbarHost = { StudioSnackbarHost(snack) },
        containerColor = Studio.bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Sits outside the when, so it stays composed across tab switches.
            SunoPlaybackHost()     // audio global : survit aux changements d'onglet
            when (tab) {
                PTab.PRODUCER -> ProducerScreen()
                // The second argument switches to LIBRARY; the third opens the given url in the
                // Suno page and shows that tab.
                PTab.VOICES -> VoiceScreen(snack, { tab = PTab.LIBRARY }, { url ->
                    SunoWeb.open(context, url)
                    tab = PTab.SUNO
                })
                PTab.LIBRARY -> LibraryScreen(snack)
                PTab.SUNO -> SunoScreen()
                PTab.SETTINGS -> SettingsScreen()
            }
        }
    }
}

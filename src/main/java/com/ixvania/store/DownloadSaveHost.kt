/*
 * Bridges a shared request to the system create-document picker. The LaunchedEffect takes the
 * pending SunoDownloads.saveRequest, keeps it in asked, clears the shared value and opens the
 * picker. The picker callback then takes asked back and copies the cached MP3 on the IO
 * dispatcher.
 */
package com.ixvania.store

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Диалог «Сохранить как» для готового MP3: ловит [SunoDownloads.saveRequest],
 * копирует [AudioCache.mp3] в выбранный файл и сообщает итог через [SunoDownloads].
 */
@Composable
fun DownloadSaveHost() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Запрос, для которого открыт диалог.
    val asked = remember { mutableStateOf<SunoDownloads.SaveRequest?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/mpeg")) { uri ->
        val req = asked.value ?: return@rememberLauncherForActivityResult
        asked.value = null
        if (uri == null) { SunoDownloads.show("Сохранение отменено"); return@rememberLauncherForActivityResult }
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream from openOutputStream is turned into a failure with error().
                    // Any exception from opening or copying ends in onFailure with its message.
                    ctx.contentResolver.openOutputStream(uri)?.use { out ->
                        AudioCache.mp3(ctx, req.id).inputStream().use { it.copyTo(out) }
                    } ?: error("нет доступа к файлу")
                }
            }
            ok.onSuccess { SunoDownloads.say("Сохранено: ${req.fileName}") }
                .onFailure { SunoDownloads.say("Не удалось сохранить «${req.title}»: ${it.message}") }
        }
    }
    val req = SunoDownloads.saveRequest.value
    LaunchedEffect(req) {
        if (req == null) return@LaunchedEffect
        asked.value = req
        // Clearing the shared request first means the next recomposition sees null, so the picker
        // is not opened twice for one request.
        SunoDownloads.saveRequest.value = null
        launcher.launch(req.fileName)
    }
}

/*
 * Keeps one shared playback state for the whole app and drives either a lazily built ExoPlayer or
 * an external Remote provider. Callers use play, playRemote, toggle, seek and stop; ExoPlayer
 * listener callbacks, a 250 ms position ticker and updateRemote write into a single StateFlow.
 * While a Remote is set, ExoPlayer callbacks return early, so only updateRemote changes the
 * playing, loading, position and duration fields. A collector started in init pushes every change
 * to the notification, except changes that touch only the progress fields.
 */
package com.ixvania.audio

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player as Media3Player
import androidx.media3.exoplayer.ExoPlayer
import com.ixvania.notify.Notifier
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

@Singleton
class Player @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Positions are kept as Int milliseconds, and durationMs keeps its last positive value until a
     * new State replaces it.
     */
    data class State(
        val source: String? = null,
        val title: String = "",
        val image: String? = null,
        val playing: Boolean = false,
        val loading: Boolean = false,
        /** текущая позиция, мс */
        val positionMs: Int = 0,
        /** длительность, мс; 0 если ещё неизвестна */
        val durationMs: Int = 0,
        val error: String? = null,
    )

    /**
     * Only this class writes the mutable flow; outside code reads the read-only state view.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Внешний провайдер воспроизведения. Пока он задан, управление идёт через него,
     * а события ExoPlayer игнорируются.
     */
    interface Remote {
        fun toggle()
        fun seek(ms: Int)
        fun stop()
    }

    /**
     * Switching between the ExoPlayer path and the Remote path depends on whether this is null.
     */
    private var remote: Remote? = null

    /**
     * Runs on Main so player calls and listener callbacks share one thread; SupervisorJob keeps a
     * failing child from cancelling the ticker or the notification collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null
    private var exo: ExoPlayer? = null

    /** ленивое создание */
    private fun player(): ExoPlayer {
        // The player and its single listener are built only once, on first use.
        exo?.let { return it }
        val p = ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        p.addListener(object : Media3Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // когда воспроизведение идёт через remote, стандартный ExoPlayer
                // не при делах — его state/события не должны затирать реальное состояние.
                if (remote != null) return
                _state.update {
                    it.copy(
                        loading = state == Media3Player.STATE_BUFFERING,
                        // длительность узнаём, когда плеер подготовился
                        durationMs = p.duration.takeIf { d -> d > 0 }?.toInt() ?: it.durationMs,
                    )
                }
                // After the end the player is rewound to zero and marked as not playing, so the
                // next toggle starts the track again.
                if (state == Media3Player.STATE_ENDED) {
                    // в конце трека: пауза и возврат в начало
                    p.pause(); p.seekTo(0)
                    _state.update { it.copy(playing = false, positionMs = 0) }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (remote != null) return
                _state.update { it.copy(playing = isPlaying) }
                // Progress is polled only while playing; on pause the position is read once more
                // so it stays in place.
                if (isPlaying) startTicker() else stopTicker(p)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (remote != null) return
                stopTicker(p)
                _state.update {
                    it.copy(playing = false, loading = false, error = "Не удалось воспроизвести: ${error.errorCodeName}")
                }
            }
        })
        exo = p
        return p
    }

    /** Начать воспроизведение [source] или поставить/снять паузу, если это уже текущий. */
    fun play(source: String, title: String, image: String? = null) = scope.launch {
        dropRemote()
        val p = player()
        val cur = _state.value
        // A second call for the same source pauses or resumes instead of reloading; after stop the
        // item list is empty, so the track loads again.
        if (cur.source == source && p.mediaItemCount > 0) {
            toggle()
            return@launch
        }
        // A new State clears the previous error, position and duration.
        _state.value = State(source = source, title = title, image = image, loading = true)
        p.setMediaItem(MediaItem.fromUri(source))
        p.prepare()
        p.play()
    }

    /**
     * Воспроизведение через внешний носитель [r]. Стандартный ExoPlayer
     * останавливается, его события глушатся. Реальное состояние
     * (позиция/длительность/воспроизведение) приходит через [updateRemote] — UI видит
     * тот же [state], что и для обычного пути.
     */
    fun playRemote(source: String, title: String, image: String?, r: Remote) {
        // Replacing one remote with another calls stop on the old one; passing the same remote
        // again does not.
        if (remote !== r) dropRemote()
        ticker?.cancel()
        exo?.stop(); exo?.clearMediaItems() // гасим обычное воспроизведение
        remote = r
        _state.value = State(source = source, title = title, image = image, loading = true)
    }

    /** Обновить состояние по факту проигрывания remote-трека. */
    fun updateRemote(source: String, playing: Boolean, loading: Boolean, positionMs: Int, durationMs: Int, error: String? = null) {
        // Updates for another source, or arriving after the remote was dropped, are ignored.
        if (remote == null || _state.value.source != source) return
        _state.update {
            it.copy(
                playing = playing, loading = loading, positionMs = positionMs,
                durationMs = if (durationMs > 0) durationMs else it.durationMs, error = error,
            )
        }
    }

    fun toggle() {
        val r = remote
        if (r != null) { r.toggle(); return }
        val p = exo ?: return
        if (p.isPlaying) p.pause() else {
            // After an error the player is idle and must be prepared before play can resume.
            if (p.playbackState == Media3Player.STATE_IDLE) p.prepare()
            if (p.playbackState == Media3Player.STATE_ENDED) p.seekTo(0)
            _state.update { it.copy(error = null) }
            p.play()
        }
    }

    /** Перемотать на [ms]; обновление позиции — оптимистичное, не ждём тика. */
    fun seek(ms: Int) {
        val r = remote
        if (r != null) r.seek(ms) else exo?.seekTo(ms.toLong())
        // The position is set at once: a seek to 30000 shows 30000 before the next tick.
        _state.update { it.copy(positionMs = ms) }
    }

    fun stop() {
        ticker?.cancel()
        dropRemote()
        exo?.stop(); exo?.clearMediaItems()
        // Resets every field, so the next play of the same source loads it from the start.
        _state.value = State()
    }

    private fun dropRemote() {
        val r = remote ?: return
        remote = null
        // runCatching keeps an exception in the remote's stop from breaking play, stop or
        // playRemote.
        runCatching { r.stop() }
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            // Polls four times per second until the job is cancelled in stopTicker, startTicker or
            // stop.
            while (isActive) {
                exo?.let { p ->
                    _state.update { it.copy(positionMs = p.currentPosition.toInt(), durationMs = p.duration.takeIf { d -> d > 0 }?.toInt() ?: it.durationMs) }
                }
                delay(250)
            }
        }
    }

    private fun stopTicker(p: ExoPlayer) {
        ticker?.cancel(); ticker = null
        // coerceAtLeast(0) keeps a negative position out of the state.
        _state.update { it.copy(positionMs = p.currentPosition.toInt().coerceAtLeast(0)) }
    }

    init {
        // Уведомление обновляется только при изменении полей, кроме прогресса.
        scope.launch {
            // Progress fields are zeroed before comparison, so a tick from 1000 to 1250 ms gives
            // an equal value and no notification, while a change of playing or title does.
            _state
                .map { it.copy(positionMs = 0, durationMs = 0) }
                .distinctUntilChanged()
                .collect { s -> runCatching { Notifier.player(s, context) } }
        }
    }
}

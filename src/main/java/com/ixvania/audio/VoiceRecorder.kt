/*
 * Records mono 16-bit PCM from the microphone at 44.1 kHz into a WAV file under the app's files
 * directory and publishes progress through a StateFlow. start opens AudioRecord and enables noise
 * suppression and gain control where available. A coroutine on the IO dispatcher then reads blocks
 * and writes little-endian samples after a 44-byte placeholder. When the loop ends it fills in the
 * header. Progress updates touch the state only while its file is still this take's file, so reset
 * or useFile replacing the state stops them. stop cancels the loop, and reset also deletes the old
 * file once that loop has finished.
 */
package com.ixvania.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class VoiceRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * What observers see. If error is set, every other field is at its default. If file is set
     * while recording is false, the file is a finished take or one supplied through useFile.
     */
    data class State(
        val recording: Boolean = false,
        val elapsedMs: Long = 0,
        /** Мгновенная громкость, 0f..1f. */
        val level: Float = 0f,
        /** Скользящее окно последних значений [level]. */
        val levels: List<Float> = emptyList(),
        val file: File? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Своя область корутин: запись идёт независимо от вызывающего. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun start(maxDurationMs: Long = MAX_MS) {
        // Refuses a second take while the flag is set or the previous loop has not yet released
        // the microphone.
        if (_state.value.recording || job?.isActive == true) return
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) {
            _state.value = State(error = "Микрофон недоступен")
            return
        }
        // 44100 / 5 = 8820 samples, times 2 bytes gives 17640 bytes. If the device minimum is
        // larger, that minimum is used instead.
        val bufSize = maxOf(minBuffer, SAMPLE_RATE / 5 * 2) // ~200 мс, в байтах PCM16 моно

        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize,
            )
        } catch (e: Exception) {
            _state.value = State(error = "Не удалось открыть микрофон: ${e.message}")
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            _state.value = State(error = "Микрофон занят другим приложением")
            return
        }
        // Шумоподавление и АРУ, если устройство их поддерживает.
        val effects = buildList<AudioEffect> {
            if (NoiseSuppressor.isAvailable()) {
                runCatching { NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) } }
                    .getOrNull()?.let(::add)
            }
            if (AutomaticGainControl.isAvailable()) {
                runCatching { AutomaticGainControl.create(record.audioSessionId)?.apply { setEnabled(true) } }
                    .getOrNull()?.let(::add)
            }
        }

        val file = File(File(context.filesDir, "recordings").apply { mkdirs() },
            "voice_${System.currentTimeMillis()}.wav")
        _state.value = State(recording = true, file = file)

        // This coroutine owns record, raf and effects. The finally block releases them whether the
        // loop ends by break, by cancellation or by an exception.
        job = scope.launch {
            val raf = RandomAccessFile(file, "rw")
            try {
                raf.setLength(0)
                // Forty-four zero bytes hold the header's place until writeHeader overwrites them
                // once the data size is known.
                raf.write(ByteArray(44)) // заголовок WAV, проставим в конце
                val buf = ShortArray(bufSize / 2)
                var pcmBytes = 0L
                val recent = ArrayDeque<Float>()
                record.startRecording()
                val start = System.currentTimeMillis()
                val bytes = ByteArray(buf.size * 2)
                // record.read blocks and does not suspend. After stop, cancellation is seen here
                // only once the current read returns, and the code below the loop still stops the
                // microphone and writes the header.
                while (isActive) {
                    val read = record.read(buf, 0, buf.size)
                    // An error code (below zero) means the microphone is lost: the take ends as a
                    // failure. A zero read writes nothing and the loop tries again.
                    if (read < 0) throw IllegalStateException("микрофон вернул код $read")
                    if (read == 0) continue
                    var peak = 0
                    for (i in 0 until read) {
                        val s = buf[i].toInt()
                        if (abs(s) > peak) peak = abs(s)
                        // Splits each sample low byte first, so -2 (0xFFFE) becomes FE then FF.
                        bytes[i * 2] = (s and 0xFF).toByte()
                        bytes[i * 2 + 1] = (s shr 8 and 0xFF).toByte()
                    }
                    raf.write(bytes, 0, read * 2)
                    pcmBytes += read * 2
                    // Divides the loudest absolute sample of the block by 32768, so -32768 gives
                    // 1.0 and 16384 gives 0.5.
                    val level = (peak / 32768f).coerceIn(0f, 1f)
                    recent.addLast(level)
                    // Keeps only the latest 120 block levels.
                    if (recent.size > 120) recent.removeFirst()
                    val elapsed = System.currentTimeMillis() - start
                    // Пока этот сеанс ещё "текущий" — push прогресс в StateFlow;
                    // если Cancel/New Recording уже подменил _state другим file
                    // (или вернул в idle), больше не трогаем, чтобы не перезаписать.
                    _state.update { s ->
                        if (s.file != file) s else s.copy(
                            elapsedMs = elapsed,
                            level = level,
                            levels = recent.toList(),
                        )
                    }
                    // Checked after the block is written, so a take can run up to one block past
                    // maxDurationMs.
                    if (elapsed >= maxDurationMs) break
                }
                runCatching { record.stop() }
                writeHeader(raf, pcmBytes)
                _state.update { s -> if (s.file != file) s else s.copy(recording = false, level = 0f) }
            } catch (e: Exception) {
                // Overwrites the state without comparing files, which drops this take's file from
                // the state.
                _state.value = State(error = "Ошибка записи: ${e.message}")
            } finally {
                runCatching { raf.close() }
                effects.forEach { runCatching { it.release() } }
                record.release()
            }
        }
    }

    fun stop() { job?.cancel() }

    /** Отменить запись/черновик: дожидается, пока фоновый цикл закроет файл и микрофон
     *  (join), и только потом удаляет файл, если он уже не текущий. */
    fun reset() {
        // Captures the job and the file before stop and the state reset erase them.
        val previous = job
        val file = _state.value.file
        stop()
        _state.value = State()
        if (file != null) {
            scope.launch {
                previous?.join()
                // Runs after the old loop has closed the file. It skips deletion when the state
                // has meanwhile been pointed back at the same file, for example by useFile.
                if (_state.value.file != file) file.delete()
            }
        }
    }

    /** Сделать готовым к отправке уже готовый аудиофайл с известной длительностью. */
    fun useFile(file: File, durationMs: Long) {
        stop()
        // A take that is still running stops publishing, because this state's file differs from
        // the take's file.
        _state.value = State(elapsedMs = durationMs, file = file)
    }

    /**
     * Suspends until the current loop has released its resources, and returns at once if there is
     * no job.
     */
    suspend fun awaitIdle() { job?.join() }

    private fun writeHeader(raf: RandomAccessFile, pcmBytes: Long) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own field: 36 header bytes plus the data.
            // One second is 88200 data bytes, giving 88236.
            put("RIFF".toByteArray()); putInt((36 + pcmBytes).toInt())
            put("WAVE".toByteArray()); put("fmt ".toByteArray())
            putInt(16); putShort(1) // PCM
            putShort(1) // mono
            putInt(SAMPLE_RATE)
            // 44100 samples per second times 2 bytes per mono sample is 88200.
            putInt(SAMPLE_RATE * 2) // byte rate
            putShort(2) // block align
            putShort(16) // bits per sample
            put("data".toByteArray()); putInt(pcmBytes.toInt())
        }
        raf.seek(0)
        raf.write(header.array())
    }

    companion object {
        /**
         * Used for buffer sizing, for AudioRecord and for the header fields, so all three stay
         * consistent.
         */
        const val SAMPLE_RATE = 44_100
        const val MIN_MS = 6_000L
        const val MAX_MS = 120_000L
    }
}

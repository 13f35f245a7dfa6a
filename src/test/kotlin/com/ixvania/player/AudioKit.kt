/*
 * Audio test helpers. ClockAudioTrack replaces Robolectric's AudioTrack shadow so that playback
 * consumes written frames at the sample rate. PacedMic feeds ShadowAudioRecord in real time. wav
 * writes a known tone file and wavHeader reads its sizes back. until steps Robolectric's clock
 * while giving real time to the player's own thread.
 */
package com.ixvania.player

import android.media.AudioTrack
import android.os.Looper
import com.ixvania.audio.VoiceRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's audio output takes everything written at once and counts it as played, so a track
 * would end the moment it starts. This one, like a device, takes only what its buffer holds and
 * plays it in real time (the time ExoPlayer's audio position tracking reads), waiting while the
 * buffer is empty.
 */
@Implements(AudioTrack::class)
class ClockAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    /**
     * played counts frames; since is the wall-clock millisecond of the last update, or -1 while
     * not playing.
     */
    private var played = 0L
    private var since = -1L

    /** Frames played: those the clock has run through since the last look, at most all written. */
    private fun played(): Long {
        if (since >= 0) {
            val now = now()
            // Worked example: at 44 100 Hz, 100 ms since the last look adds 4 410 frames, capped
            // at the parent's head position, which counts every frame written.
            played = minOf(super.getPlaybackHeadPosition().toLong(), played + (now - since) * track.sampleRate / 1000)
            since = now
        }
        return played
    }

    private fun now() = System.nanoTime() / 1_000_000

    /**
     * A second start keeps the running clock instead of resetting it.
     */
    @Implementation protected fun native_start() { if (since < 0) since = now() }
    /**
     * Settles the frames played up to now before the clock stops, so a pause loses none.
     */
    @Implementation protected fun native_pause() { played(); since = -1 }
    @Implementation protected fun native_stop() = native_pause()
    /**
     * Flushed data was never played, so the count restarts at zero; a running clock restarts from
     * now.
     */
    @Implementation override fun flush() { super.flush(); played = 0; if (since >= 0) since = now() }
    @Implementation override fun getPlaybackHeadPosition(): Int = played().toInt()
    /**
     * Writes are cut to the free room. Example: 4 096 frames of buffer, 10 000 written and 8 000
     * played leaves 2 096 frames, which is 4 192 bytes at 2 bytes a frame.
     */
    @Implementation override fun native_write_native_bytes(data: ByteBuffer, offset: Int, size: Int, format: Int, blocking: Boolean) =
        super.native_write_native_bytes(data, offset, minOf(size, room()), format, blocking)

    /** Bytes the buffer can still take: its size less what is written and not yet played. */
    private fun room() = (track.bufferSizeInFrames - super.getPlaybackHeadPosition() + played()).toInt() * track.format.frameSizeInBytes
}

/** A microphone for ShadowAudioRecord: a tone of [amplitude], delivered in real time like a device. */
class PacedMic(private val amplitude: Int = 12_000) : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Sleeps for as long as size samples last at SAMPLE_RATE.
        Thread.sleep(size * 1000L / VoiceRecorder.SAMPLE_RATE)
        // The phase restarts at i = 0 on every call, so each buffer holds the same stretch of
        // tone.
        for (i in 0 until size) data[offset + i] = (amplitude * sin(i * 0.06)).toInt().toShort()
        return size
    }
}

/** A mono 16-bit 44.1 kHz WAV tone of [seconds]. */
fun wav(file: File, seconds: Int): File {
    // n samples of 16-bit mono take 2n bytes after a 44-byte header.
    val n = VoiceRecorder.SAMPLE_RATE * seconds
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The header fields in order: RIFF size 36 + 2n, fmt chunk size 16, PCM format 1, one channel,
    // sample rate, byte rate rate·2, block align 2, 16 bits, then the data size 2n.
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(VoiceRecorder.SAMPLE_RATE).putInt(VoiceRecorder.SAMPLE_RATE * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) b.putShort((8000 * sin(i * 0.06)).toInt().toShort())
    // Creates the parent directory so a fresh path such as recordings/ can be written.
    file.parentFile?.mkdirs()
    file.writeBytes(b.array())
    return file
}

/** RIFF size, byte rate and data size from a WAV header. */
fun wavHeader(file: File): Triple<Int, Int, Int> {
    val bytes = file.readBytes()
    // Accepts only the fixed 44-byte layout that wav writes; a file with other chunks before
    // "data" fails the check.
    check(String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 8) == "WAVEfmt " && String(bytes, 36, 4) == "data")
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Reads the RIFF size at offset 4, the byte rate at 28 and the data size at 40.
    return Triple(b.getInt(4), b.getInt(28), b.getInt(40))
}

/**
 * Moves Robolectric's clock on in 100 ms steps, giving ExoPlayer's own thread real time as well,
 * until [done] holds (at most [seconds] of real time).
 */
fun until(seconds: Int = 40, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("not reached in $seconds s")
        // Each pass moves the main looper's clock on by 100 ms but sleeps only 20 ms, so posted
        // player updates run while the player thread gets real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

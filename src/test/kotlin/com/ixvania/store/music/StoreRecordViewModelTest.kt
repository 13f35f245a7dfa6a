/*
 * Checks the 6-second floor that StoreRecordViewModel.upload puts on a take. The recorder is
 * pointed at a 100-byte file with a chosen elapsed time, and the ui state shows whether the upload
 * was refused with a message or started.
 */
package com.ixvania.store.music

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.TestApp
import com.ixvania.audio.Player
import com.ixvania.audio.VoiceRecorder
import com.ixvania.store.StoreRecordViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreRecordViewModelTest {
    private val take = File(TestApp.context.cacheDir, "take.wav").apply { writeBytes(ByteArray(100)) }

    /**
     * A fresh view model for each elapsed time, so one refused upload does not affect the next.
     */
    private fun vm(elapsedMs: Long) = StoreRecordViewModel(TestApp.context, VoiceRecorder(TestApp.context), Player(TestApp.context))
        .also { it.recorder.useFile(take, elapsedMs) }

    /** Suno needs at least 6 s; an unknown length (an imported file) is let through. */
    @Test fun recordingUnderSixSecondsIsNotUploaded() {
        val short = vm(5_999).apply { upload() }
        assertEquals("Запись слишком короткая — нужно минимум 6 секунд", short.ui.value.message)
        assertFalse(short.ui.value.uploading)

        // Clears the waiting calls, so pending counts only the vm(0) upload; a refused 5_999 ms
        // take must have sent nothing.
        SunoPage.reset()
        assertTrue(vm(0).apply { upload() }.ui.value.uploading)
        assertEquals(1, SunoPage.pending)
        assertTrue(vm(6_000).apply { upload() }.ui.value.uploading)
    }
}

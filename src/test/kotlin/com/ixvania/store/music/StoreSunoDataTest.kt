/*
 * Checks StoreSunoData's parsing of fixed JSON strings with no WebView. errorOf maps a missing or
 * non-JSON answer, a numeric __error or TIMEOUT to a message, and returns null for data. personas
 * and songs turn their lists into typed items with defaults filled in.
 */
package com.ixvania.store.music

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvania.store.StoreSunoData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** How the store reads the answers of the Suno page (studio-api JSON through SunoWeb.api). */
@RunWith(AndroidJUnit4::class)
class StoreSunoDataTest {
    @Test fun errorsAreExplained() {
        assertEquals("Нет ответа от Suno", StoreSunoData.errorOf(null))
        // A body that is not JSON counts the same as no answer at all.
        assertEquals("Нет ответа от Suno", StoreSunoData.errorOf("<html>"))
        assertEquals("Войди в свой аккаунт во вкладке «Suno»", StoreSunoData.errorOf("""{"__error":403}"""))
        assertEquals("Suno долго не отвечает — попробуй обновить", StoreSunoData.errorOf("""{"__error":"TIMEOUT"}"""))
        // Codes other than the login ones show the number itself in the message.
        assertEquals("Suno не ответил (500)", StoreSunoData.errorOf("""{"__error":500}"""))
        assertNull(StoreSunoData.errorOf("""{"clips":[]}"""))
    }

    @Test fun personasSkipTrashAndTakeTheirType() {
        val list = StoreSunoData.personas("""{"personas":[
            {"id":"a","name":"А","is_vox_persona":true,"clip":{"id":"k","image_url":"https://i/1.jpg","metadata":{"tags":"alto"}}},
            {"id":"b","name":"Б","persona_type":"persona","image_s3_id":"https://i/2.jpg"},
            {"id":"c","name":"В","is_trashed":true}]}""")
        // The trashed persona is dropped; is_vox_persona gives the vox type, otherwise
        // persona_type is used; the image comes from the clip's image_url or from image_s3_id.
        assertEquals(listOf("a", "b"), list.map { it.id })
        assertEquals(listOf("vox", "persona"), list.map { it.type })
        assertEquals(listOf("https://i/1.jpg", "https://i/2.jpg"), list.map { it.imageUrl })
        assertEquals("k", list[0].clipId)
        assertEquals("alto", list[0].tags)
    }

    @Test fun feedClipsBecomeSongs() {
        val s = StoreSunoData.songs("""{"clips":[{"id":"x","title":"","status":"error","model_name":"chirp-v4",
            "metadata":{"prompt":"la la","duration":"61.5","type":"upload","error_message":"bad"}}]}""").single()
        // An empty title gets the default name, the duration string "61.5" is read as a number,
        // error status makes the song failed, and a clip without an audio URL gives null.
        assertEquals("Без названия", s.title)
        assertEquals("la la", s.lyric)
        assertEquals(61.5, s.duration!!, 0.0)
        assertEquals("bad", s.error)
        assertEquals(true, s.isFailed)
        assertNull(s.audioUrl)
    }
}

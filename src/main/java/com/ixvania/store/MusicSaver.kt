/*
 * Copies an m4a file into user-visible music storage and returns a readable location. On Android Q
 * and newer it inserts a pending MediaStore entry in Music/Suno, streams the bytes into it, then
 * clears the pending flag. On older versions it copies the file into the app's own external
 * Music/Suno folder.
 */
package com.ixvania.store

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File

object MusicSaver {
    /** Пишет m4a в публичную папку «Музыка/Suno» (на старых Android — в папку Music приложения). */
    @Suppress("DEPRECATION")
    fun save(context: Context, file: File, title: String): String {
        // Each character forbidden in file names becomes a space, so "a/b" gives "a b". A blank
        // result falls back to "Suno", and the name is capped at 80 characters.
        val safe = title.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifBlank { "Suno" }.take(80)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, "$safe.m4a")
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
                put(MediaStore.Audio.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/Suno")
                put(MediaStore.Audio.Media.TITLE, title)
                // IS_PENDING=1 hides the entry from other apps until the copy finishes.
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("нет доступа к папке «Музыка»")
            try {
                resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                    ?: error("не удалось записать файл")
            } catch (e: Exception) {
                // A failed copy leaves no hidden, unfinished entry behind.
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
            // Clearing first means the update changes only IS_PENDING.
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            // Returns a readable relative path, not the content URI.
            return "Музыка/Suno/$safe.m4a"
        } else {
            val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Suno").apply { mkdirs() }
            val dest = File(dir, "$safe.m4a")
            // overwrite = true replaces an earlier save that has the same sanitized title.
            file.copyTo(dest, overwrite = true)
            return dest.absolutePath
        }
    }
}

/*
 * Maps clip ids to files in one internal folder. dir creates the folder on every call, so callers
 * can write at once.
 */
package com.ixvania.store

import android.content.Context
import java.io.File

/**
 * Кэш аудио Suno во внутренней памяти. Mp3Converter отдаёт эту папку странице
 * конвертера как /audio/, поэтому она лежит в filesDir.
 */
object AudioCache {
    fun dir(context: Context): File = File(context.filesDir, "suno-audio").apply { mkdirs() }

    /** Исходный трек клипа (m4a). */
    fun file(context: Context, id: String): File = File(dir(context), "$id.m4a")

    /** Готовый MP3 клипа. */
    fun mp3(context: Context, id: String): File = File(dir(context), "$id.mp3")

    /**
     * A missing or empty m4a counts as not cached, since length() is 0 for an absent file.
     */
    fun has(context: Context, id: String): Boolean = file(context, id).length() > 0
}

/*
 * Wraps a JSON-over-HTTP backend. Each public method builds a path and an optional JSON or file
 * body, hands it to the private call, and maps the returned object into app models through songsOf
 * or objects. call runs on the IO dispatcher and reads settings.current on every request. It opens
 * an HttpURLConnection, writes the body, and turns any non-2xx status, unparsable reply, bad
 * address or I/O failure into ApiException. The singleton holds no mutable fields, so concurrent
 * calls share only the settings store.
 */
package com.ixvania.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client of the app's own server (the personal flavour's backend, README lists the endpoints).
 * Every call is main-safe and reads the address and key from the settings anew, so a save takes
 * effect on the next call. Failures are thrown as [ApiException] carrying the server's message.
 */
@Singleton
class ApiClient @Inject constructor(private val settings: SettingsStore) {

    /**
     * Holds the assistant's text together with any songs listed under "songs" in the same
     * response; the list is empty when there are none.
     */
    data class AgentReply(val text: String, val songs: List<Song>)

    suspend fun health(): JSONObject = call("GET", "/api/health")

    /**
     * Missing numeric fields become 0 through optInt, and a missing plan becomes null.
     */
    suspend fun credits(): Credits = call("GET", "/api/credits").let {
        Credits(it.optInt("credits_left"), it.optInt("monthly_limit"), it.optStringOrNull("plan"))
    }

    /**
     * A model entry without "name" shows its key instead. can_use defaults to true and is_default
     * to false, and array elements that are not objects are dropped by objects.
     */
    suspend fun models(): List<SunoModel> = objects(call("GET", "/api/models").optJSONArray("models")).map {
        SunoModel(it.optString("key"), it.optString("name", it.optString("key")),
            it.optBoolean("can_use", true), it.optBoolean("is_default"))
    }

    suspend fun generate(req: GenerateRequest): List<Song> = songsOf(call("POST", "/api/generate", req.toJson()))

    suspend fun lyrics(topic: String): String = call("POST", "/api/lyrics", JSONObject().put("topic", topic)).optString("text")

    /**
     * The whole message list is sent on every call, in the given order, as role/content pairs
     * under "messages".
     */
    suspend fun agent(messages: List<ChatMsg>): AgentReply {
        val arr = JSONArray()
        messages.forEach { arr.put(JSONObject().put("role", it.role).put("content", it.content)) }
        val o = call("POST", "/api/agent", JSONObject().put("messages", arr))
        return AgentReply(o.optString("text"), songsOf(o))
    }

    /** Page 0 is the newest; an empty page means the end. */
    suspend fun library(page: Int): List<Song> = songsOf(call("GET", "/api/library?page=$page"))

    /**
     * The ids are joined with commas and then URL-encoded as one value, so ["a","b"] is sent as
     * ids=a%2Cb.
     */
    suspend fun songs(ids: List<String>): List<Song> = songsOf(call("GET", "/api/songs?ids=" + enc(ids.joinToString(","))))

    /** [at] is the second to continue from; null continues from the end. */
    suspend fun extend(clipId: String, at: Double?, req: GenerateRequest): List<Song> =
        songsOf(call("POST", "/api/extend", req.toJson().put("clip_id", clipId).apply { at?.let { put("continue_at", it) } }))

    suspend fun cover(clipId: String, req: GenerateRequest): List<Song> =
        songsOf(call("POST", "/api/cover", req.toJson().put("clip_id", clipId)))

    suspend fun stems(clipId: String): List<Song> = songsOf(call("POST", "/api/stems", JSONObject().put("clip_id", clipId)))

    /**
     * A success status without a "song" object still fails, and HTTP 200 is recorded as the
     * status.
     */
    suspend fun concat(clipId: String): Song =
        call("POST", "/api/concat", JSONObject().put("clip_id", clipId)).optJSONObject("song")?.let { Song.from(it) }
            ?: throw ApiException("Сервер не вернул трек", "BAD_RESPONSE", 200)

    suspend fun personas(): List<Persona> = objects(call("GET", "/api/personas").optJSONArray("personas")).map { Persona.from(it) }

    /** Sends the file as the raw request body; returns the new clip id. */
    suspend fun uploadAudio(file: File, title: String): String {
        // A file with no extension, such as "take", is sent with ext=wav.
        val ext = file.extension.ifBlank { "wav" }
        // Passing file makes call stream the file instead of a JSON body. A missing or blank
        // clip_id is turned into an error rather than returned.
        return call("POST", "/api/upload?title=${enc(title)}&ext=${enc(ext)}", file = file).optString("clip_id")
            .ifBlank { throw ApiException("Сервер не вернул id записи", "BAD_RESPONSE", 200) }
    }

    /**
     * A reply without "songs" yields an empty list. A JSONException raised while parsing is
     * reported as BAD_RESPONSE with status 200.
     */
    private fun songsOf(o: JSONObject): List<Song> =
        try { Song.list(o.optJSONArray("songs") ?: JSONArray()) }
        catch (e: JSONException) { throw ApiException("Некорректный ответ сервера", "BAD_RESPONSE", 200) }

    /**
     * A null array gives an empty list, and elements that are not objects are skipped instead of
     * failing the whole list.
     */
    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun call(method: String, path: String, body: JSONObject? = null, file: File? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val s = settings.current
            // Trailing slashes are trimmed because every path starts with one, so "host/" plus
            // "/api/x" becomes "host/api/x".
            val base = s.serverUrl.trim().trimEnd('/')
            if (base.isBlank()) throw ApiException("Не задан адрес сервера — открой Настройки", "NO_SERVER")
            val conn = try {
                // openConnection does not connect yet. A malformed address throws
                // MalformedURLException, which is an IOException and is reported as BAD_URL.
                URL(base + path).openConnection() as HttpURLConnection
            } catch (e: IOException) {
                throw ApiException("Неверный адрес сервера: $base", "BAD_URL")
            }
            try {
                conn.requestMethod = method
                // A connection that is not established within 10 s fails with an IOException and
                // ends up as NETWORK.
                conn.connectTimeout = 10_000
                // Generation and uploads wait for the music service, so reads may take long.
                conn.readTimeout = 120_000
                conn.setRequestProperty("Accept", "application/json")
                // The key goes only when it is set; a server without APP_API_KEY needs none.
                if (s.apiKey.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer ${s.apiKey}")
                // A file takes priority over a JSON body. With neither, only the headers go out,
                // as for GET.
                when {
                    file != null -> {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/octet-stream")
                        // Fixed-length streaming sends a Content-Length and avoids buffering the
                        // whole file in memory.
                        conn.setFixedLengthStreamingMode(file.length())
                        conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                    }
                    body != null -> {
                        // The length must count bytes, not characters: Cyrillic text takes two
                        // UTF-8 bytes per letter, and Kotlin's toByteArray defaults to UTF-8,
                        // matching the header.
                        val bytes = body.toString().toByteArray()
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        conn.setFixedLengthStreamingMode(bytes.size)
                        conn.outputStream.use { it.write(bytes) }
                    }
                }
                // Reading responseCode sends the request, then blocks until the status line
                // arrives.
                val status = conn.responseCode
                // For 4xx and 5xx responses the body is in errorStream, which may be null; in that
                // case the text is empty.
                val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // An empty or non-JSON body gives null instead of throwing, so the status check
                // below decides which error to raise.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (status !in 200..299) {
                    // The server's own message and code, when it sent them.
                    val msg = json?.optStringOrNull("error") ?: json?.optStringOrNull("message") ?: "Ошибка сервера (HTTP $status)"
                    // For example, a 401 carrying {"error":"bad key","code":"AUTH"} becomes
                    // ApiException("bad key", "AUTH", 401). Without a body, the error uses a
                    // generic message with the status and a null code.
                    throw ApiException(msg, json?.optStringOrNull("code"), status)
                }
                // A 2xx response whose body is not a JSON object also fails.
                json ?: throw ApiException("Некорректный ответ сервера", "BAD_RESPONSE", status)
            } catch (e: ApiException) {
                // Caught first so that ApiException keeps its own message and code and is never
                // rewrapped by the IOException branch.
                throw e
            } catch (e: IOException) {
                // Timeouts, refused connections and broken streams end up here as NETWORK, with no
                // status.
                throw ApiException("Сервер недоступен ($base): ${e.message ?: e.javaClass.simpleName}", "NETWORK")
            } finally {
                // Runs on both success and failure, releasing the connection whichever branch left
                // the block.
                conn.disconnect()
            }
        }
}

/*
 * SunoStub: a stand-in for the personal flavour's server.
 *
 * The real server (a Node project the app's Settings screen tells the user to run on port 3000
 * with APP_API_KEY, SUNO_COOKIE and ANTHROPIC_API_KEY) drives the Suno music service with the
 * user's cookie and a Claude-backed agent. This stand-in reaches neither: it answers the same
 * endpoints the app's ApiClient calls, from its own state, using only the JDK.
 *
 * What it really does with its input: checks the key (Authorization: Bearer <APP_API_KEY>), keeps
 * every song a request creates (title, style, lyrics, model, voice from the request), moves them
 * from pending to complete as the app polls them, synthesises a short WAV per song and serves it
 * (so playback really plays), keeps uploaded recordings and serves them back, counts credits,
 * pages the library (newest first). Health reports the Suno cookie and the agent from SUNO_COOKIE
 * / ANTHROPIC_API_KEY or the flags below.
 *
 * Run:  java stubs/com/ixvania/stub/SunoStub.java [port] [--key K] [--cookie|--no-cookie]
 *            [--agent|--no-agent] [--polls N] [--captcha] [--host 0.0.0.0]
 * (port 3000 by default, loopback only unless --host is given). Endpoints: README.
 */
package com.ixvania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SunoStub {
    /**
     * Credits here are a fixed allowance of LIMIT that only goes down. Each created song costs
     * COST whatever its model or type, and nothing refills the allowance, so one run of the stub
     * allows 100 songs (500 / 5).
     */
    static final int PAGE = 20, COST = 5, LIMIT = 500, RATE = 16000;
    /** Models as the music service lists them for the account; the last one is not on its plan. */
    static final String[][] MODELS = {
        {"chirp-fenix", "v5.5", "true", "true"}, {"chirp-crow", "v5", "true", "false"},
        {"chirp-bluejay", "v4.5+", "true", "false"}, {"chirp-hawk", "v6", "false", "false"}};

    private final String key;
    private final boolean cookie, agent;
    private int polls = 2;
    /** While set, generation answers as the music service does when it wants a captcha solved. */
    public final AtomicBoolean captcha = new AtomicBoolean(false);

    private final List<Map<String, Object>> songs = new ArrayList<>();   // newest first
    private final Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final List<Map<String, Object>> personas = new ArrayList<>();
    private int credits = LIMIT;
    private HttpServer server;

    public SunoStub(String key, boolean cookie, boolean agent) {
        this.key = key == null ? "" : key.trim();
        this.cookie = cookie;
        this.agent = agent;
        personas.add(obj("id", "vox-alto", "name", "Альт", "type", "vox", "clip_id", null, "image_url", null,
            "tags", "soft female alto"));
    }

    /** How many polls a new song needs to complete (the first poll already makes it streaming). */
    public SunoStub polls(int n) { polls = Math.max(1, n); return this; }

    public SunoStub start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    /** Starts on loopback; port 0 takes a free one. */
    public SunoStub start(int port) throws IOException { return start("127.0.0.1", port); }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow(); }

    public synchronized int credits() { return credits; }

    /** A copy of a kept song, with the request fields it was made from. */
    public synchronized Map<String, Object> song(String id) {
        Map<String, Object> s = byId.get(id);
        return s == null ? null : new LinkedHashMap<>(s);
    }

    /** Copies of every kept song, newest first. */
    public synchronized List<Map<String, Object>> songs() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : songs) out.add(new LinkedHashMap<>(s));
        return out;
    }

    public static void main(String[] args) throws IOException {
        int port = 3000;
        String key = System.getenv("APP_API_KEY"), host = "127.0.0.1";
        boolean cookie = notBlank(System.getenv("SUNO_COOKIE")), agent = notBlank(System.getenv("ANTHROPIC_API_KEY"));
        int polls = 2;
        boolean captcha = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--key": key = args[++i]; break;
                case "--cookie": cookie = true; break;
                case "--no-cookie": cookie = false; break;
                case "--agent": agent = true; break;
                case "--no-agent": agent = false; break;
                case "--polls": polls = Integer.parseInt(args[++i]); break;
                case "--captcha": captcha = true; break;
                case "--host": host = args[++i]; break;
                default: port = Integer.parseInt(args[i]);
            }
        }
        SunoStub stub = new SunoStub(key, cookie, agent).polls(polls);
        stub.captcha.set(captcha);
        stub.start(host, port);
        System.out.println("SunoStub on http://" + host + ":" + stub.port() + "  key=" + (notBlank(key) ? "set" : "none")
            + " cookie=" + cookie + " agent=" + agent + " polls=" + polls + " captcha=" + captcha);
    }

    // ---------------------------------------------------------------------------------------------

    /** An answer with an HTTP status: {error, code} for failures. */
    static final class Fail extends Exception {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/audio/")) { audio(ex, path.substring(7)); return; }
            checkKey(ex);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String m = ex.getRequestMethod();
            Object out;
            synchronized (this) { out = route(ex, m, path, q); }
            send(ex, 200, Json.write(out));
        } catch (Fail f) {
            send(ex, f.status, Json.write(obj("error", f.getMessage(), "code", f.code)));
        } catch (RuntimeException e) {
            send(ex, 400, Json.write(obj("error", "Неверный запрос: " + e.getMessage(), "code", "BAD_REQUEST")));
        } finally {
            ex.close();
        }
    }

    private void checkKey(HttpExchange ex) throws Fail {
        if (key.isEmpty()) return;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isBlank()) throw new Fail(401, "UNAUTHORIZED", "Нужен ключ доступа (APP_API_KEY)");
        if (!auth.equals("Bearer " + key)) throw new Fail(401, "UNAUTHORIZED", "Неверный ключ доступа");
    }

    private Object route(HttpExchange ex, String m, String path, Map<String, String> q) throws Fail, IOException {
        String route = m + " " + path;
        switch (route) {
            case "GET /api/health": return obj("ok", true, "cookie", cookie, "agent", agent);
            // The plan and the monthly limit are fixed values in this stub; no account is read.
            case "GET /api/credits": suno(); return obj("credits_left", credits, "monthly_limit", LIMIT, "plan", "pro");
            case "GET /api/models": {
                suno();
                List<Object> list = new ArrayList<>();
                for (String[] r : MODELS) list.add(obj("key", r[0], "name", r[1], "can_use", Boolean.parseBoolean(r[2]),
                    "is_default", Boolean.parseBoolean(r[3])));
                return obj("models", list);
            }
            case "GET /api/personas": suno(); return obj("personas", personas);
            case "GET /api/library": {
                suno();
                int page = Integer.parseInt(q.getOrDefault("page", "0"));
                List<Object> list = new ArrayList<>();
                for (int i = page * PAGE; i < Math.min(songs.size(), (page + 1) * PAGE); i++) list.add(view(ex, songs.get(i)));
                return obj("songs", list);
            }
            case "GET /api/songs": {
                suno();
                List<Object> list = new ArrayList<>();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    Map<String, Object> s = byId.get(id);
                    if (s == null) continue;
                    advance(s);
                    list.add(view(ex, s));
                }
                return obj("songs", list);
            }
            case "POST /api/generate": {
                suno();
                Map<String, Object> req = body(ex);
                if (captcha.get()) throw new Fail(403, "CAPTCHA_REQUIRED", "Suno просит пройти капчу — открой Suno и нажми Create");
                boolean instrumental = bool(req.get("make_instrumental"));
                if (str(req.get("prompt")).isBlank() && str(req.get("tags")).isBlank() && !instrumental)
                    throw new Fail(400, "EMPTY_PROMPT", "Пустой запрос: нужен текст, описание или стиль");
                return obj("songs", create(ex, req, "gen", null, 2));
            }
            case "POST /api/extend": {
                suno();
                Map<String, Object> req = body(ex);
                Map<String, Object> src = clip(req);
                Object at = req.get("continue_at");
                double dur = num(src.get("duration"));
                if (at != null && num(at) < 0)
                    throw new Fail(400, "BAD_CONTINUE_AT", "Продолжить можно с 0 до " + (int) dur + " с");
                if (at != null && dur > 0 && num(at) > dur) req.put("continue_at", dur);  // past the end: from the end
                return obj("songs", create(ex, req, "extend", src, 2));
            }
            case "POST /api/cover": {
                suno();
                Map<String, Object> req = body(ex);
                return obj("songs", create(ex, req, "cover", clip(req), 2));
            }
            case "POST /api/stems": {
                suno();
                Map<String, Object> src = ready(clip(body(ex)));
                List<Object> out = new ArrayList<>();
                for (String part : new String[] {"Vocals", "Instrumental"}) {
                    Map<String, Object> req = obj("title", src.get("title") + " (" + part + ")", "tags", src.get("tags"),
                        "model", src.get("model_name"));
                    out.addAll(create(ex, req, "stem", src, 1));
                }
                return obj("songs", out);
            }
            case "POST /api/concat": {
                suno();
                Map<String, Object> src = ready(clip(body(ex)));
                Map<String, Object> req = obj("title", src.get("title") + " (целиком)", "tags", src.get("tags"),
                    "prompt", src.get("lyric"), "model", src.get("model_name"));
                return obj("song", create(ex, req, "concat", src, 1).get(0));
            }
            case "POST /api/lyrics": {
                suno();
                String topic = str(body(ex).get("topic")).trim();
                if (topic.isEmpty()) throw new Fail(400, "EMPTY_TOPIC", "Нужна тема для текста");
                return obj("text", lyricsAbout(topic));
            }
            case "POST /api/agent": return agentReply(ex, body(ex));
            case "POST /api/upload": {
                suno();
                byte[] data = ex.getRequestBody().readAllBytes();
                if (data.length == 0) throw new Fail(400, "EMPTY_FILE", "Пустой файл");
                if (data.length > 25 * 1024 * 1024) throw new Fail(413, "TOO_LARGE", "Файл больше 25 МБ");
                String ext = q.getOrDefault("ext", "wav").toLowerCase(Locale.ROOT);
                String id = UUID.randomUUID().toString();
                uploads.put(id, data);
                Map<String, Object> s = obj("id", id, "title", q.getOrDefault("title", "Запись"), "status", "complete",
                    "type", "upload", "ext", ext, "tags", null, "prompt", "", "model_name", null,
                    "created_at", Instant.now().toString(), "duration", wavSeconds(data), "polls", 0);
                keep(s);
                return obj("clip_id", id);
            }
            default: throw new Fail(404, "NOT_FOUND", "Нет такого метода: " + route);
        }
    }

    /** Everything that goes through the music service needs the account's cookie. */
    private void suno() throws Fail {
        if (!cookie) throw new Fail(503, "NO_COOKIE", "Нет SUNO_COOKIE — запусти npm run login на компьютере");
    }

    private Map<String, Object> clip(Map<String, Object> req) throws Fail {
        Map<String, Object> s = byId.get(str(req.get("clip_id")));
        if (s == null) throw new Fail(404, "NOT_FOUND", "Трек не найден: " + str(req.get("clip_id")));
        return s;
    }

    private static Map<String, Object> ready(Map<String, Object> s) throws Fail {
        if (!"complete".equals(s.get("status"))) throw new Fail(409, "NOT_READY", "Трек ещё не готов");
        return s;
    }

    /** Makes [n] pending songs from a request in the app's GenerateRequest JSON and charges for them. */
    private List<Object> create(HttpExchange ex, Map<String, Object> req, String type, Map<String, Object> src, int n) throws Fail {
        String model = str(req.get("model"));
        String[] row = null;
        for (String[] r : MODELS) if (r[0].equals(model)) row = r;
        if (model.isEmpty() || model.equals("auto")) row = MODELS[0];
        if (row == null) throw new Fail(400, "BAD_MODEL", "Неизвестная модель: " + model);
        if (!Boolean.parseBoolean(row[2])) throw new Fail(403, "MODEL_LOCKED", "Модель " + row[1] + " недоступна на твоём тарифе");
        String persona = str(req.get("persona_id"));
        if (!persona.isEmpty() && personas.stream().noneMatch(p -> persona.equals(p.get("id"))))
            throw new Fail(400, "BAD_PERSONA", "Голос не найден: " + persona);
        if (credits < COST * n) throw new Fail(402, "NO_CREDITS", "Недостаточно кредитов Suno: осталось " + credits);
        credits -= COST * n;
        String title = str(req.get("title")).trim();
        if (title.isEmpty()) title = src != null ? str(src.get("title")) : titleOf(str(req.get("prompt")));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, Object> s = obj("id", UUID.randomUUID().toString(), "title", title, "status", "submitted",
                "type", type, "tags", req.get("tags") != null ? str(req.get("tags")) : (src != null ? src.get("tags") : null),
                "prompt", str(req.get("prompt")), "model_name", row[0], "created_at", Instant.now().toString(),
                "duration", null, "polls", 0, "instrumental", bool(req.get("make_instrumental")),
                "negative_tags", req.get("negative_tags"), "vocal_gender", req.get("vocal_gender"),
                "weirdness", req.get("weirdness"), "style_weight", req.get("style_weight"), "audio_weight", req.get("audio_weight"),
                "persona_id", persona.isEmpty() ? null : persona, "persona_type", req.get("persona_type"),
                "source_id", src != null ? src.get("id") : null, "continue_at", req.get("continue_at"));
            keep(s);
            out.add(view(ex, s));
        }
        return out;
    }

    private void keep(Map<String, Object> s) {
        songs.add(0, s);
        byId.put((String) s.get("id"), s);
    }

    /** One poll: submitted → streaming → … → complete after [polls] polls. */
    private void advance(Map<String, Object> s) {
        String st = (String) s.get("status");
        if (!st.equals("submitted") && !st.equals("queued") && !st.equals("streaming")) return;
        int n = ((Number) s.get("polls")).intValue() + 1;
        s.put("polls", n);
        if (n >= polls) { s.put("status", "complete"); s.put("duration", SECONDS); }
        else s.put("status", "streaming");
    }

    /** The song as the app reads it (Song.from). */
    private Map<String, Object> view(HttpExchange ex, Map<String, Object> s) {
        String st = (String) s.get("status");
        boolean audio = st.equals("complete") || st.equals("streaming");
        String host = ex.getRequestHeaders().getFirst("Host");
        String ext = s.get("type").equals("upload") ? (String) s.get("ext") : "wav";
        return obj("id", s.get("id"), "title", s.get("title"), "status", st, "tags", s.get("tags"),
            "prompt", s.get("prompt"), "model_name", s.get("model_name"), "created_at", s.get("created_at"),
            "type", s.get("type"), "duration", s.get("duration"), "image_url", null, "error_message", null,
            "persona_id", s.get("persona_id"),
            "audio_url", audio ? "http://" + host + "/audio/" + s.get("id") + "." + ext : null);
    }

    /**
     * The agent in this stub calls no model. It takes the last user message and, unless that
     * message contains "песн", "трек" or "song", gives a fixed reply asking for a song
     * description. Otherwise it starts two pop songs from the message text through create, which
     * charges credits as generation does.
     */
    private Object agentReply(HttpExchange ex, Map<String, Object> req) throws Fail {
        if (!agent) throw new Fail(503, "NO_AGENT", "Агент выключен: на сервере нет ANTHROPIC_API_KEY");
        String last = "";
        for (Object o : (List<?>) req.getOrDefault("messages", List.of())) {
            Map<?, ?> msg = (Map<?, ?>) o;
            if ("user".equals(msg.get("role"))) last = str(msg.get("content"));
        }
        if (last.isBlank()) throw new Fail(400, "EMPTY_MESSAGE", "Нет сообщения пользователя");
        String low = last.toLowerCase(Locale.ROOT);
        if (!(low.contains("песн") || low.contains("трек") || low.contains("song"))) {
            return obj("text", "Расскажи, о чём будет песня и в каком стиле, — и я её запущу.", "songs", List.of());
        }
        suno();
        Map<String, Object> gen = obj("prompt", last, "tags", "pop, warm vocals", "model", "auto", "make_instrumental", false);
        List<Object> made = create(ex, gen, "gen", null, 2);
        return obj("text", "Запускаю песню «" + titleOf(last) + "» в стиле pop.", "songs", made);
    }

    /**
     * Lyrics in this stub are a fixed two-section template with the topic inserted three times; no
     * text is generated.
     */
    static String lyricsAbout(String topic) {
        return "[Verse]\n" + topic + " — и ночь за окном,\nмы снова поём об одном.\n\n"
            + "[Chorus]\n" + topic + ", " + topic + ",\nпусть это звучит в каждом дне.\n";
    }

    static String titleOf(String prompt) {
        String[] w = prompt.trim().split("\\s+");
        String t = String.join(" ", Arrays.copyOf(w, Math.min(4, w.length))).replaceAll("[\\[\\]]", "").trim();
        return t.isEmpty() ? "Без названия" : t;
    }

    // --- audio ---------------------------------------------------------------------------------

    static final double SECONDS = 6.0;

    private void audio(HttpExchange ex, String file) throws IOException {
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        byte[] data;
        Map<String, Object> s;
        synchronized (this) {
            s = byId.get(id);
            data = uploads.get(id);
        }
        if (s == null || !(s.get("status").equals("complete") || s.get("status").equals("streaming"))) {
            send(ex, 404, Json.write(obj("error", "Нет аудио", "code", "NOT_FOUND")).getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        if (data == null) data = wav(id);
        String mime = data.length > 4 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") ? "audio/wav" : "audio/mpeg";
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            if (!r[0].isEmpty()) from = Integer.parseInt(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, range != null ? 206 : 200, Arrays.copyOfRange(data, from, to + 1), mime);
    }

    /** A 6 s mono 16-bit tune: eight notes of a pentatonic scale picked from the song id. */
    static byte[] wav(String id) {
        int n = (int) (RATE * SECONDS);
        double[] scale = {261.63, 293.66, 329.63, 392.00, 440.00, 523.25};
        int seed = id.hashCode();
        ByteArrayOutputStream b = new ByteArrayOutputStream(44 + n * 2);
        header(b, n * 2);
        int noteLen = n / 8;
        for (int i = 0; i < n; i++) {
            int note = i / noteLen;
            double f = scale[Math.floorMod(seed >> (note * 3 % 24), scale.length)];
            double t = (i % noteLen) / (double) RATE;
            double env = Math.min(1, t * 50) * Math.exp(-t * 3);
            int v = (int) (Math.sin(2 * Math.PI * f * i / RATE) * env * 12000);
            b.write(v & 0xff); b.write((v >> 8) & 0xff);
        }
        return b.toByteArray();
    }

    private static void header(ByteArrayOutputStream b, int dataLen) {
        b.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII)); le(b, 36 + dataLen, 4);
        b.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)); le(b, 16, 4); le(b, 1, 2); le(b, 1, 2);
        le(b, RATE, 4); le(b, RATE * 2, 4); le(b, 2, 2); le(b, 16, 2);
        b.writeBytes("data".getBytes(StandardCharsets.US_ASCII)); le(b, dataLen, 4);
    }

    private static void le(ByteArrayOutputStream b, int v, int bytes) { for (int i = 0; i < bytes; i++) b.write((v >> (8 * i)) & 0xff); }

    /** Length of a PCM WAV from its header; 0 when it is not one. */
    static double wavSeconds(byte[] d) {
        if (d.length < 44 || !new String(d, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return 0;
        int byteRate = (d[28] & 0xff) | (d[29] & 0xff) << 8 | (d[30] & 0xff) << 16 | (d[31] & 0xff) << 24;
        return byteRate > 0 ? Math.round((d.length - 44) * 10.0 / byteRate) / 10.0 : 0;
    }

    // --- plumbing ----------------------------------------------------------------------------------

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object o = text.isBlank() ? new LinkedHashMap<>() : Json.read(text);
        if (!(o instanceof Map)) throw new IllegalArgumentException("ожидался JSON-объект");
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static boolean bool(Object o) { return Boolean.TRUE.equals(o); }

    static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o)); }

    static boolean notBlank(String s) { return s != null && !s.isBlank(); }

    /** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object read(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("лишние символы в JSON");
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("обрыв JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}'); return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']'); return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw new IllegalArgumentException("неожиданный символ '" + c + "'");
            String num = s.substring(st, i);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("ожидалось '" + c + "'");
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof Boolean || o instanceof Integer || o instanceof Long) b.append(o);
            else if (o instanceof Number) {
                double d = ((Number) o).doubleValue();
                b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) { if (!first) b.append(','); first = false; write(b, v); }
                b.append(']');
            } else quote(b, o.toString());
        }

        private static void quote(StringBuilder b, String v) {
            b.append('"');
            for (char c : v.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}

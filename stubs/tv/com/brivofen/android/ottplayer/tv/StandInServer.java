// The stand-in server: the app's backend cannot be had here, so this small HTTP server on this machine answers
// the config download, every endpoint of backend/rest/api/IApi.java, the stream playlists and the images, from the
// data file stubs/standin-data.json (accounts, channel categories, channels, programme templates). It checks
// credentials, issues and checks Bearer tokens, keeps a session limit per account, lays the EPG out around the
// current time, and keeps what users save and watch in memory. It is the billing authority too: every account
// answers unpaid (channel access 0) unless a test's own call grants access with grantAccess(user).
package com.brivofen.android.ottplayer.tv;

import com.brivofen.android.ottplayer.BuildConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {
    static final int INVALID_TOKEN = 200004, EXPIRED_TOKEN = 200020, SESSION_LIMIT = 200021, INVALID_EMAIL = 200001,
            WRONG_CREDENTIALS = 200036, PASSWORDS_DIFFER = 200003, OLD_PASSWORD_WRONG = 200019;
    private static final long TOKEN_SECONDS = 7 * 24 * 3600, DAY = 24 * 3600;
    private static StandInServer running;

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final int port;
    private final long startedAt = now();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();      // token -> user
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Set<String> ended = new HashSet<>();                     // tokens ended by the session limit
    private final Set<String> paid = new HashSet<>();
    private final Set<String> unpaidChannels = new HashSet<>();
    private final Set<String> withoutSubtitles = new HashSet<>();
    private final Map<String, JsonObject> deviceSettings = new HashMap<>();
    private final Map<String, JsonObject> defaults = new HashMap<>();
    private final Map<String, String> settingsPins = new HashMap<>();
    private final Map<String, List<String>> watched = new HashMap<>();     // user -> "chanId/start", latest first
    private final Map<String, Integer> plays = new LinkedHashMap<>();      // "chanId/start" -> plays by all users
    private final Map<String, Object[]> failures = new HashMap<>();        // path -> {status, body} for its next call
    /** The query of each config download, in order (null for none). */
    public final List<String> configQueries = new ArrayList<>();
    /** Each playlist asked for with a valid Bearer token, in order: "playlists/<id>/playlist.m3u8?<query>". */
    public final List<String> playlists = new ArrayList<>();

    /** Starts the server on this machine, once per process; later calls return the running one. */
    public static synchronized StandInServer start(int port) {
        if (running == null) running = new StandInServer(port);
        return running;
    }

    /** Starts it where the build pointed the app: BuildConfig.CONFIG_URL. */
    public static StandInServer start() {
        return start(java.net.URI.create(BuildConfig.CONFIG_URL).getPort());
    }

    private StandInServer(int port) {
        this.port = port;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/standin-data.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            reset();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every session, grant, saved setting and play: the server as its data file gives it. */
    public synchronized StandInServer reset() {
        for (Map<?, ?> state : List.of(passwords, tokens, tokenExpiry, deviceSettings, defaults, settingsPins, watched, plays)) {
            state.clear();
        }
        ended.clear();
        paid.clear();
        unpaidChannels.clear();
        withoutSubtitles.clear();
        failures.clear();
        configQueries.clear();
        playlists.clear();
        for (JsonElement a : data.getAsJsonArray("accounts")) passwords.put(str(a, "username"), str(a, "password"));
        return this;
    }

    /** A test's own call: the account's channels answer paid (access 1) from now on. */
    public synchronized void grantAccess(String user) {
        paid.add(user);
    }

    /** A test's own call: this channel answers unpaid (access 0) even to a granted account. */
    public synchronized void withholdChannel(String id) {
        unpaidChannels.add(id);
    }

    /** A test's own call: this channel's stream has no subtitles. */
    public synchronized void withoutSubtitles(String id) {
        withoutSubtitles.add(id);
    }

    /** A test's own call: the next request for path (e.g. "/api/v1/channels") answers status with body ("" for none). */
    public synchronized void failNext(String path, int status, String body) {
        failures.put(path, new Object[]{status, body});
    }

    /** A test's own call: the next request for path answers 200, but the connection drops partway through the body. */
    public synchronized void dropNext(String path) {
        failures.put(path, new Object[]{-1, "{\"data\":"});
    }

    /** A login elsewhere: counts against the account's session limit like the app's own. */
    public synchronized String loginElsewhere(String user) {
        return newSession(user);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/api/v1/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            if (path.equals("/config")) configQueries.add(ex.getRequestURI().getRawQuery());
            Object[] failure = failures.remove(path);
            if (failure != null && (Integer) failure[0] < 0) {
                byte[] part = ((String) failure[1]).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, part.length + 100); // promises more than it sends
                ex.getResponseBody().write(part);
                ex.getResponseBody().flush();
                ex.close();
                return;
            }
            if (failure != null) {
                send(ex, (Integer) failure[0], ((String) failure[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                answer = route(ex, ex.getRequestMethod(), path, query, body);
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("subcode", e.subcode);
                error.addProperty("description", e.getMessage());
                ex.getResponseHeaders().add("Content-Type", "application/json");
                send(ex, 400, error.toString().getBytes(StandardCharsets.UTF_8));
                return;
            } catch (RuntimeException e) {
                send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (answer == null) {
            send(ex, 404, new byte[0]);
        } else if (answer instanceof byte[]) {
            send(ex, 200, (byte[]) answer);
        } else if (answer instanceof String) {
            ex.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            send(ex, 200, ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange ex, String method, String path, Map<String, String> q, String body) {
        if (path.equals("/config")) return config(q);
        if (path.startsWith("/images/")) return png(path.hashCode());
        if (!path.startsWith("/api/v1/")) return null;
        String p = path.substring("/api/v1/".length());
        boolean post = method.equals("POST");
        JsonObject in = post && !body.isEmpty() ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        if (p.equals("users/login") && post) return login(str(in, "username"), str(in, "password"));
        if (p.equals("latest.json")) return obj("downloadUrl", "", "version", "1.0", "code", 1);
        String user = user(ex);
        String[] parts = p.split("/");
        switch (p) {
            case "users/check":
                return new JsonObject();
            case "users/logout":
                tokens.values().removeIf(user::equals);
                return new JsonObject();
            case "channels":
                return wrap(channels(user));
            case "channels/categories": {
                JsonObject out = new JsonObject();
                for (JsonElement c : data.getAsJsonArray("channelCategories")) {
                    out.add(str(c, "id"), obj("categoryId", str(c, "id"), "name", str(c, "name")));
                }
                return wrap(out);
            }
            case "users/me":
                if (post) {
                    defaults.put(user, in);
                    return new JsonObject();
                }
                return wrap(defaults.getOrDefault(user, obj("audio", "und", "video", "auto", "subtitles", "und")));
            case "users/me/device_settings":
                if (post) {
                    deviceSettings.put(user, in);
                    return new JsonObject();
                }
                return wrap(deviceSettings.getOrDefault(user, obj("unlockChannelPeriod", 300000, "isClockAlwaysOn", false)));
            case "users/me/channelSettings":
                if (post) {
                    settingsPins.put(user, str(in, "settingsPin"));
                    return new JsonObject();
                }
                return wrap(obj("settingsPin", settingsPins.get(user), "defaultPin", "0000"));
            case "users/me/changepassword":
                if (!str(in, "oldPassword").equals(passwords.get(user))) throw new ApiError(OLD_PASSWORD_WRONG, "Old password is wrong");
                if (!str(in, "newPassword").equals(str(in, "repeatPassword"))) throw new ApiError(PASSWORDS_DIFFER, "Passwords differ");
                passwords.put(user, str(in, "newPassword"));
                return new JsonObject();
            case "config/audiolangs":
                return wrap(gson.toJsonTree(new String[]{"und", "bul", "eng", "deu"}));
            case "config/sublangs":
                return wrap(gson.toJsonTree(new String[]{"und", "bul", "eng", "zxx"}));
            case "config/resolutions":
                return wrap(gson.toJsonTree(new String[]{"auto", "1920x1080", "1280x720", "720x576"}));
            case "epgs/changes":
                return epgs(Long.parseLong(q.getOrDefault("when", "0")) < startedAt ? allEpgs() : new ArrayList<>());
            case "epgs/day":
                return epgs(day(in));
            case "epgs/categories":
                return categories();
            case "users/me/lastContent":
                return epgs(find(watched.getOrDefault(user, new ArrayList<>())));
            case "metrics/top":
                return epgs(mostWatched());
            case "search":
                return epgs(search(q.getOrDefault("query", "").replace("\"", ""))); // a quoted title is one phrase
            default:
                break;
        }
        if (parts.length == 5 && parts[0].equals("epgs") && parts[1].equals("categories")) {
            return epgs(filtered(Long.parseLong(parts[2]), Long.parseLong(parts[4])));
        }
        if (parts.length == 2 && parts[0].equals("epgs")) return epgs(channelEpgs(parts[1]));
        if (parts.length == 3 && parts[0].equals("playlists")) {
            playlists.add(p + "?" + ex.getRequestURI().getRawQuery());
            return playlist(user, parts[1], q, ex.getRequestURI().getRawQuery());
        }
        if (parts.length == 4 && parts[0].equals("playlists") && parts[2].equals("media")) return media(parts[3], q);
        if (parts.length == 3 && parts[0].equals("tumblrs")) return png(parts[1].hashCode());
        if (parts.length == 2 && parts[0].equals("segments") && parts[1].startsWith("init-")) return init(parts[1]);
        if (parts.length == 2 && parts[0].equals("segments") && parts[1].endsWith(".vtt")) return "WEBVTT\n".getBytes(StandardCharsets.UTF_8);
        if (parts.length == 2 && parts[0].equals("segments") && parts[1].endsWith(".m4s")) return new byte[0]; // no samples
        return null;
    }

    private JsonObject config(Map<String, String> q) {
        JsonObject c = obj("devPIN", str(data, "devPIN"), "serverTime", now(),
                "baseUrl", "http://127.0.0.1:" + port + "/api", "apiVersion", "v1", "loginDomain", "example.com");
        c.add("hockeyAppId", null);
        return wrap(c);
    }

    private JsonObject login(String user, String password) {
        if (!user.contains("@")) throw new ApiError(INVALID_EMAIL, "Invalid e-mail address");
        if (!password.equals(passwords.get(user))) throw new ApiError(WRONG_CREDENTIALS, "Wrong user name or password");
        return wrap(obj("accessToken", newSession(user), "expiresIn", TOKEN_SECONDS, "tokenType", "Bearer",
                "scope", "user", "forcedExpire", 0));
    }

    private String newSession(String user) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime());
        tokens.put(token, user);
        tokenExpiry.put(token, now() + TOKEN_SECONDS);
        List<String> sessions = new ArrayList<>();
        tokens.forEach((t, u) -> {
            if (u.equals(user)) sessions.add(t);
        });
        int limit = account(user).get("sessionLimit").getAsInt();
        for (int i = 0; i < sessions.size() - limit; i++) {
            tokens.remove(sessions.get(i));
            ended.add(sessions.get(i));
        }
        return token;
    }

    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (ended.contains(token)) throw new ApiError(SESSION_LIMIT, "Too many devices use this account");
        String user = tokens.get(token);
        if (user == null) throw new ApiError(INVALID_TOKEN, "Invalid token");
        if (tokenExpiry.get(token) < now()) throw new ApiError(EXPIRED_TOKEN, "Token expired");
        return user;
    }

    private JsonObject channels(String user) {
        JsonObject out = new JsonObject();
        int position = 0;
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            String id = str(c, "id");
            JsonObject ch = obj("id", id, "name", str(c, "name"), "category", c.get("category").getAsLong(),
                    "position", position++, "age", 0, "audio", str(c, "audio"), "subtitles", str(c, "subtitles"),
                    "resolution", str(c, "resolution"), "locked", c.get("locked").getAsBoolean(),
                    "access", paid.contains(user) && !unpaidChannels.contains(id) ? 1 : 0, "lockedPIN", settingsPins.get(user) == null ? "0000" : settingsPins.get(user), "changets", startedAt,
                    "tumblrurl", baseUrl() + "tumblrs/" + id, "logos", "");
            ch.add("tags", new JsonArray());
            ch.add("images", obj("baseURL", "http://127.0.0.1:" + port + "/images/",
                    "png350White", "png/350w/white/" + id + ".png", "png350LeftWhite", "png/350w/left-white/" + id + ".png",
                    "png700White", "png/700w/white/" + id + ".png"));
            for (JsonObject epg : channelEpgs(id)) {
                if (epg.get("start").getAsLong() <= now() && now() < epg.get("stop").getAsLong()) ch.add("currentepg", epg);
            }
            out.add(id, ch);
        }
        return out;
    }

    /** The programmes of a channel: its templates one after another, from three days back to four days ahead. */
    private List<JsonObject> channelEpgs(String channelId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (!str(c, "id").equals(channelId)) continue;
            JsonArray templates = c.getAsJsonArray("programmes");
            long start = (now() / DAY - 3) * DAY, end = (now() / DAY + 4) * DAY;
            for (int i = 0; start < end; i++) {
                JsonObject t = templates.get(i % templates.size()).getAsJsonObject();
                long stop = start + t.get("minutes").getAsLong() * 60;
                out.add(epg(c, t, start, stop));
                start = stop;
            }
        }
        return out;
    }

    private JsonObject epg(JsonObject channel, JsonObject t, long start, long stop) {
        JsonObject category = category(t.get("majorId").getAsLong());
        JsonObject e = obj("start", start, "stop", stop, "valid", stop + 2 * DAY, "title", str(t, "title"),
                "chanId", str(channel, "id"), "chanName", str(channel, "name"), "major_category", str(category, "name"),
                "majorId", t.get("majorId").getAsLong(), "subtitle", str(t, "description"),
                "shorttext", str(t, "description"), "vendorsubtitle", "", "agerating", str(t, "agerating"),
                "year", str(t, "year"), "originaltitle", str(t, "title"));
        JsonArray minor = new JsonArray();
        minor.add(str(t, "minor"));
        e.add("minor_categories", minor);
        e.add("actors", t.has("actors") ? t.get("actors") : new JsonArray());
        e.add("country", new JsonArray());
        e.add("rating", obj("Overall", t.has("rating") ? t.get("rating").getAsDouble() : 0, "Action", 0, "Depth", 0,
                "Humor", 0, "Suspense", 0));
        JsonArray photos = new JsonArray();
        photos.add(obj("type", "cover", "url", "http://127.0.0.1:" + port + "/images/cover/" + str(t, "title").hashCode() + ".png"));
        photos.add(obj("type", "thumbnail", "url", "http://127.0.0.1:" + port + "/images/thumb/" + str(t, "title").hashCode() + ".png"));
        e.add("photos", photos);
        JsonArray persons = new JsonArray();
        if (t.has("director")) persons.add(obj("function", "director", "name", str(t, "director")));
        e.add("persons", persons);
        if (t.has("season")) e.add("numeration", obj("SeasonNumber", str(t, "season"), "EpisodeNumber", str(t, "episode")));
        return e;
    }

    private List<JsonObject> allEpgs() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement c : data.getAsJsonArray("channels")) out.addAll(channelEpgs(str(c, "id")));
        return out;
    }

    private List<JsonObject> day(JsonObject in) {
        long from = (now() / DAY + in.get("day").getAsLong()) * DAY;
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : in.getAsJsonArray("channels")) {
            for (JsonObject e : channelEpgs(id.getAsString())) {
                if (e.get("start").getAsLong() >= from && e.get("start").getAsLong() < from + DAY) out.add(e);
            }
        }
        return out;
    }

    private JsonObject categories() {
        JsonObject out = new JsonObject();
        for (JsonElement c : data.getAsJsonArray("categories")) out.add(str(c, "id"), c);
        return wrap(out);
    }

    private JsonObject category(long id) {
        for (JsonElement c : data.getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("id").getAsLong() == id) return c.getAsJsonObject();
        }
        return obj("id", id, "name", "");
    }

    private List<JsonObject> filtered(long categoryId, long subcategoryId) {
        String minor = null;
        for (JsonElement s : category(categoryId).getAsJsonArray("subcategories")) {
            if (s.getAsJsonObject().get("id").getAsLong() == subcategoryId) minor = str(s, "minorCategory");
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : allEpgs()) {
            if (e.get("majorId").getAsLong() == categoryId && e.getAsJsonArray("minor_categories").get(0).getAsString().equals(minor)
                    && e.get("start").getAsLong() <= now()) {
                out.add(e);
            }
        }
        return out;
    }

    private List<JsonObject> search(String text) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : allEpgs()) {
            if (str(e, "title").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) out.add(e);
        }
        return out;
    }

    private List<JsonObject> mostWatched() {
        List<String> keys = new ArrayList<>(plays.keySet());
        keys.sort((a, b) -> plays.get(b) - plays.get(a));
        return find(keys);
    }

    /** The programmes named "chanId/start", in the given order. */
    private List<JsonObject> find(List<String> keys) {
        Map<String, JsonObject> byKey = new HashMap<>();
        for (JsonObject e : allEpgs()) byKey.put(str(e, "chanId") + "/" + str(e, "start"), e);
        List<JsonObject> out = new ArrayList<>();
        for (String key : keys) if (byKey.containsKey(key)) out.add(byKey.get(key));
        return out;
    }

    /**
     * An HLS master playlist: video at 1080p and 720p, audio in Bulgarian and English, WebVTT subtitles in Bulgarian
     * and English (none for a channel told withoutSubtitles), each a media playlist of this query; what it plays
     * counts as watched by the user. Unpaid: 400.
     */
    private String playlist(String user, String channelId, Map<String, String> q, String query) {
        if (!paid.contains(user) || unpaidChannels.contains(channelId)) throw new ApiError(0, "No access to this channel");
        long begin = Long.parseLong(q.getOrDefault("begin", String.valueOf(now())));
        for (JsonObject e : channelEpgs(channelId)) {
            if (e.get("start").getAsLong() <= begin && begin < e.get("stop").getAsLong()) {
                String key = channelId + "/" + e.get("start").getAsLong();
                List<String> mine = watched.computeIfAbsent(user, u -> new ArrayList<>());
                mine.remove(key);
                mine.add(0, key);
                plays.merge(key, 1, Integer::sum);
            }
        }
        String at = ".m3u8" + (query == null ? "" : "?" + query) + "\"\n";
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        for (String lang : new String[]{"bul", "eng"}) {
            m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"audio-").append(lang).append("\",LANGUAGE=\"")
                    .append(lang).append("\",AUTOSELECT=YES,URI=\"media/audio-").append(lang).append(at);
            if (withoutSubtitles.contains(channelId)) continue;
            m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"subs-").append(lang).append("\",LANGUAGE=\"")
                    .append(lang).append("\",URI=\"media/subs-").append(lang).append(at);
        }
        for (String size : new String[]{"1920x1080", "1280x720"}) {
            m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(size.length() * 500000).append(",RESOLUTION=").append(size)
                    .append(",AUDIO=\"audio\"").append(withoutSubtitles.contains(channelId) ? "" : ",SUBTITLES=\"subs\"")
                    .append("\nmedia/video-").append(size).append(at.replace("\"", ""));
        }
        return m3u8.toString();
    }

    /** A media playlist of the master's: fMP4 segments without samples after an init segment, or empty WebVTT. */
    private String media(String name, Map<String, String> q) {
        long begin = Long.parseLong(q.getOrDefault("begin", String.valueOf(now())));
        String kind = name.substring(0, name.indexOf('-'));
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:"
                + begin / 10 + "\n");
        if (!kind.equals("subs")) m3u8.append("#EXT-X-MAP:URI=\"../../../segments/init-").append(name.replace(".m3u8", ".mp4\"\n"));
        for (int i = 0; i < 3; i++) {
            m3u8.append("#EXTINF:10.0,\n../../../segments/").append(begin / 10 + i).append(kind.equals("subs") ? ".vtt\n" : ".m4s\n");
        }
        if (q.get("end") != null) m3u8.append("#EXT-X-ENDLIST\n");
        return m3u8.toString();
    }

    /** An fMP4 init segment of one track: "init-audio-<lang>.mp4" 16-bit PCM stereo, "init-video-WxH.mp4" MPEG-1 video. */
    static byte[] init(String name) {
        boolean video = name.startsWith("init-video-");
        String[] size = video ? name.substring(11, name.length() - 4).split("x") : new String[]{"0", "0"};
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] entry = video
                ? box("m1v ", ints(2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, w, h), ints(4, 0x480000, 0x480000, 0),
                        ints(2, 1), new byte[32], ints(2, 24, 0xFFFF))
                : box("sowt", ints(2, 0, 0, 0, 1, 0, 0, 0, 0, 2, 16, 0, 0), ints(4, 48000 << 16));
        byte[] stbl = box("stbl", full("stsd", ints(4, 1), entry), full("stts", ints(4, 0)), full("stsc", ints(4, 0)),
                full("stsz", ints(4, 0, 0)), full("stco", ints(4, 0)));
        byte[] minf = box("minf", video ? full("vmhd", ints(2, 0, 0, 0, 0)) : full("smhd", ints(2, 0, 0)),
                box("dinf", full("dref", ints(4, 1), box("url ", ints(4, 1)))), stbl);
        byte[] mdia = box("mdia", full("mdhd", ints(4, 0, 0, 1000, 0), ints(2, 0x55C4, 0)),
                full("hdlr", ints(4, 0), (video ? "vide" : "soun").getBytes(StandardCharsets.US_ASCII), new byte[13]), minf);
        byte[] trak = box("trak", full("tkhd", ints(4, 0, 0, 1, 0, 0, 0, 0), ints(2, 0, 0, video ? 0 : 0x100, 0),
                ints(4, matrix), ints(4, w << 16, h << 16)), mdia);
        byte[] moov = box("moov", full("mvhd", ints(4, 0, 0, 1000, 0, 0x10000), ints(2, 0x100, 0), new byte[8],
                ints(4, matrix), new byte[24], ints(4, 2)), trak, box("mvex", full("trex", ints(4, 1, 1, 0, 0, 0))));
        return concat(box("ftyp", "iso6".getBytes(StandardCharsets.US_ASCII), ints(4, 0),
                "iso6isom".getBytes(StandardCharsets.US_ASCII)), moov);
    }

    private static byte[] box(String type, byte[]... content) {
        byte[] body = concat(content);
        return concat(ints(4, body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] full(String type, byte[]... content) { // version 0, flags 0
        return box(type, concat(ints(4, 0), concat(content)));
    }

    private static byte[] ints(int width, int... values) {
        byte[] out = new byte[values.length * width];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (values[i / width] >>> (8 * (width - 1 - i % width)));
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** A small PNG of one solid colour, the colour taken from the seed. */
    static byte[] png(int seed) {
        int w = 16, h = 9;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (1 + w * 3) + 1 + x * 3;
                raw[at] = (byte) (0x40 + (seed & 0x7f));
                raw[at + 1] = (byte) (0x40 + ((seed >> 8) & 0x7f));
                raw[at + 2] = (byte) (0x40 + ((seed >> 16) & 0x7f));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(content);
        writeInt(out, content.length);
        out.write(head, 0, 4);
        out.write(content, 0, content.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private JsonObject account(String user) {
        for (JsonElement a : data.getAsJsonArray("accounts")) if (str(a, "username").equals(user)) return a.getAsJsonObject();
        throw new ApiError(WRONG_CREDENTIALS, "Unknown account");
    }

    private JsonObject epgs(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return epgs(array);
    }

    private static JsonObject epgs(JsonArray array) {
        JsonObject out = new JsonObject();
        out.add("epgs", array);
        return out;
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static final class ApiError extends RuntimeException {
        final int subcode;

        ApiError(int subcode, String description) {
            super(description);
            this.subcode = subcode;
        }
    }
}

/*
 * Turns items shared to the app into sounds the page can play and answers the page's requests
 * under /api/share/ through handle. A share goes from take into the pending JSON, reaches the page
 * through takeJs, and comes back as /api/share/get. That request downloads a TikTok or Instagram
 * video or waits for the background copy of a shared file, pulls out the audio, and writes files
 * named by a random token (.in, audio, .jpg, .json) in the share cache folder. keep moves them
 * under an ag id into the sounds folder, find identifies the song through Shazam from 16 kHz mono
 * audio, and tidy clears stale files. The static fields are shared by WebView request threads and
 * the pool, and init should run first so the folders come from the app context.
 */
package com.telsavex.afterglow;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Takes sounds from shared links and videos, looks up their songs, and serves
// both to the page under /api/share/.
public final class Share {

    static final String TAG = "AfterglowShare";
    /**
     * Desktop browser User-Agent that Http sends on every request to the video sites; ask sets its
     * own agent instead.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    // Id of a kept sound: ag + eight letters or digits + underscore.
    static final Pattern SOUND = Pattern.compile("ag[a-z0-9]{8}_");
    /**
     * A share token is 16 lowercase letters or digits, as made by rand(16), and it is checked
     * against this pattern before it becomes part of a file name in keep, drop and where.
     */
    static final Pattern TOKEN = Pattern.compile("[a-z0-9]{16}");
    /**
     * Takes the first http or https address in shared text, stopping at whitespace, quotes or
     * angle brackets.
     */
    static final Pattern URL_IN = Pattern.compile("https?://[^\\s\"'<>]+");
    /**
     * Extensions that audioIn tries, in this order, so for one stem an .mp3 is found before an
     * .m4a, .webm or .mp4.
     */
    static final String[] AUDIO = { ".mp3", ".m4a", ".webm", ".mp4" };

    /**
     * Application context set by init; picture(Uri) uses it for the ContentResolver and the
     * external Pictures folder, so it is null until init has run.
     */
    private static volatile Context app;
    /**
     * Internal cache and files roots from init; while they are null, sounds() and temp() fall back
     * to fixed paths.
     */
    private static volatile File cache, files;
    /**
     * Written by take and read and cleared by takeJs; a second share that arrives before the page
     * picks up the first one replaces it.
     */
    private static volatile String pending;            // last shared item, waiting for the page
    /**
     * Background copies of shared files keyed by job id; fromFile removes the entry before
     * waiting, so each job can be collected only once.
     */
    private static final Map<String, Future<File>> incoming = new ConcurrentHashMap<>();
    /**
     * Cached pool, so each shared file gets its own copying thread, and idle threads are reused.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Source of the random letters in rand, which become tokens, job ids and kept-sound ids.
     */
    private static final SecureRandom rnd = new SecureRandom();

    /**
     * Runs once: after files is set, later calls return at once; the application context is stored
     * rather than the Activity passed in, since it lives in a static field.
     */
    static void init(Context c) {
        if (files != null || c == null) return;
        Context a = c.getApplicationContext();
        if (a != null) c = a;
        cache = c.getCacheDir(); files = c.getFilesDir(); app = c;
    }

    // Sounds you keep.
    static File sounds() { File d = new File(files != null ? files
        : new File("/data/data/com.telsavex.afterglow/files"), "sounds"); d.mkdirs(); return d; }

    // Work in progress, in the cache.
    static File temp() { File d = new File(cache != null ? cache
        : new File("/data/data/com.telsavex.afterglow/cache"), "share"); d.mkdirs(); return d; }

    // ---------------------------------------------------------------------
    //  The Share sheet talks to us
    //
    //  A shared link or text is handed to the page; a shared file is copied
    //  to cache in the background.
    // ---------------------------------------------------------------------

    public static void take(Activity act, Intent in) {
        // Every failure is caught and logged at the end, so a bad share intent leaves the app
        // running with nothing pending.
        try {
            // Only single-item ACTION_SEND intents are handled; anything else returns before init.
            if (in == null || !Intent.ACTION_SEND.equals(in.getAction())) return;
            // Opening the app from recents replays its last intent, and this flag check stops that
            // old share from being taken a second time.
            if ((in.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
            init(act);
            String text = in.getStringExtra(Intent.EXTRA_TEXT);
            String type = in.getType() == null ? "" : in.getType();
            Uri stream = null;
            try {
                // Some payloads make getParcelableExtra throw; that is swallowed and stream stays
                // null, so the share is treated as a link or as text.
                Object o = in.getParcelableExtra(Intent.EXTRA_STREAM);
                if (o instanceof Uri) stream = (Uri) o;
            } catch (Exception ignored) {}

            JSONObject s = new JSONObject();
            Matcher m = text == null ? null : URL_IN.matcher(text);
            if (m != null && m.find()) {
                s.put("kind", "link").put("url", m.group()).put("text", text);
            } else if (stream != null) {
                // The job id is sent to the page in the pending JSON and comes back as the job
                // parameter of /api/share/get, where fromFile looks it up in incoming.
                String job = rand(16);
                Context appContext = act.getApplicationContext();
                final ContentResolver cr = appContext.getContentResolver();
                final Uri uri = stream;
                // The copy starts at once, so it can run while the page loads; copy caps it at 400
                // MiB and throws Say when the file is bigger.
                incoming.put(job, pool.submit(new Callable<File>() {
                    @Override public File call() throws Exception {
                        File out = new File(temp(), job + ".in");
                        InputStream in = cr.openInputStream(uri);
                        // A Say thrown here reaches fromFile as the cause of an
                        // ExecutionException, and fromFile rethrows it so its message reaches the
                        // page.
                        if (in == null) throw new Say("The shared video couldn't be opened.");
                        copy(in, out, 400L * 1024 * 1024);
                        return out;
                    }
                }));
                // nameOf queries the provider on the calling thread while the copy runs in the
                // pool.
                s.put("kind", "file").put("job", job).put("name", nameOf(cr, stream)).put("type", type);
            } else if (text != null) {
                s.put("kind", "text").put("text", text);        // the page decides what it is
            } else {
                // With neither text nor stream, pending and the current intent are left untouched.
                return;
            }
            // pending keeps the JSON as text, and takeJs places it straight into the script as an
            // object literal.
            pending = s.toString();
            act.setIntent(new Intent(Intent.ACTION_MAIN));     // so the share isn't taken twice
        } catch (Exception e) { Log.w(TAG, "take", e); }
    }

    // Script for the page to pick up the pending share, once
    public static String takeJs() {
        // Read and clear, so a second call returns null until take stores another share.
        String p = pending; pending = null;
        // The call is guarded, so it does nothing if the page has not defined agShared yet;
        // pending has already been cleared in that case.
        return p == null ? null : "window.agShared&&window.agShared(" + p + ")";
    }

    // ---------------------------------------------------------------------
    //  The bridge
    // ---------------------------------------------------------------------

    public static DataSource.Factory wrap(Context c, DataSource.Factory up) {
        // Calling init here sets the folders even when the player is built before any share
        // arrives; DefaultDataSource reads file URIs like those from stream() itself and passes
        // other schemes to up.
        init(c);
        return new DefaultDataSource.Factory(c.getApplicationContext() != null ? c.getApplicationContext() : c, up);
    }

    // A file URI for a kept sound id, or null.
    public static String stream(String u) {
        // Only a kept-sound id yields a URI; anything else returns null so the caller keeps its
        // own source.
        if (u == null || !SOUND.matcher(u).matches()) return null;
        File f = audioIn(sounds(), u);
        // The file is chosen by audioIn, so the first extension in AUDIO that exists and is
        // non-empty wins.
        return f == null ? null : Uri.fromFile(f).toString();
    }

    /**
     * Rewrites a kept sound's art path into a file URI when the .jpg exists; any other string,
     * including token art paths, is returned unchanged.
     */
    public static String art(String u) {
        if (u == null || !u.startsWith("/api/share/art?id=")) return u;
        // 18 is the length of "/api/share/art?id=", so the rest of the string is the id, as in
        // "/api/share/art?id=ag1a2b3c4d_".
        File f = new File(sounds(), u.substring(18) + ".jpg");
        return f.isFile() ? Uri.fromFile(f).toString() : u;
    }

    /**
     * Returns null for paths outside /api/share/ so WebView loads them normally; every other
     * result is a JSON or file response.
     */
    public static WebResourceResponse handle(Context c, Uri u) {
        String p = u.getPath();
        if (p == null || !p.startsWith("/api/share/")) return null;
        init(c);
        try {
            // 11 is the length of "/api/share/", so "/api/share/keep" switches on "keep"; query
            // parameters are not part of the path.
            switch (p.substring(11)) {
                case "get":     return json(200, get(u));
                case "audio":   return file(where(u, false));
                case "art":     return file(where(u, true));
                case "keep":    return json(200, keep(u.getQueryParameter("t")));
                case "find":    return json(200, find(u));
                case "ask":     return json(200, ask(u.getQueryParameter("sig"), u.getQueryParameter("ms")));
                case "info":    return json(200, info(u.getQueryParameter("id")));
                case "drop":    drop(u.getQueryParameter("t"));
                                return json(200, new JSONObject().put("ok", true));
                case "tidy":    tidy();
                                return json(200, new JSONObject().put("ok", true));
                case "picture": return json(200, picture(u));
                default:        return json(404, new JSONObject().put("error", "Not found"));
            }
        } catch (Say e) {
            return err(e.getMessage());
        } catch (UnknownHostException e) {
            return err("No internet connection.");
        } catch (Throwable t) {
            // Only unexpected failures are logged; IOExceptions get a network message, and
            // anything else, such as a timeout or bad JSON, gets the generic one.
            Log.w(TAG, p, t);
            return err(t instanceof IOException ? "The video couldn't be reached. Try again." : "Something went wrong. Try again.");
        }
    }

    // ---------------------------------------------------------------------
    //  Where sounds come from
    // ---------------------------------------------------------------------

    static JSONObject get(Uri u) throws Exception {
        // A job (a shared file) is checked before a url (a link); a request with neither is
        // refused.
        String job = u.getQueryParameter("job");
        String link = u.getQueryParameter("url");
        // The token is made before the source is fetched, because tiktok, instagram, fromFile and
        // extract all name their files with it.
        String token = rand(16);                  // names every file of this share

        JSONObject meta;
        if (job != null) meta = fromFile(job, token, u.getQueryParameter("name"));
        else if (link != null) meta = fromLink(link, token);
        else throw new Say("Nothing was shared.");
        // The token is added before the YouTube return, so that answer carries one too although no
        // files exist for it.
        meta.put("token", token);

        // A YouTube link comes back as a track to look up; there's no audio to store.
        if (meta.has("track")) return meta;

        // Otherwise the audio must be in place; its details are saved beside it
        File a = audioIn(temp(), token);
        if (a == null) throw new Say("The sound couldn't be taken from this video.");
        // When meta has no duration or a non-positive one, the length comes from the audio file's
        // own metadata, rounded to whole seconds.
        if (meta.optLong("duration", 0) <= 0) meta.put("duration", seconds(a));
        // Art is served by token through where until the sound is kept; the field is an empty
        // string when no picture was saved.
        meta.put("art", new File(temp(), token + ".jpg").isFile() ? "/api/share/art?t=" + token : "");
        // This JSON beside the audio is what keep, where and info read later; write puts it in
        // place by renaming a .part file.
        write(new File(temp(), token + ".json"), meta.toString());
        return meta;
    }

    static JSONObject fromLink(String link, String token) throws Exception {
        // A missing host becomes "", which matches no service and ends in the Say below.
        String host = Uri.parse(link).getHost();
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        // Exact host or subdomain: "vm.tiktok.com" matches, while "nottiktok.com" doesn't, because
        // the suffix includes the dot.
        if (host.equals("tiktok.com") || host.endsWith(".tiktok.com")) return tiktok(link, token);
        if (host.equals("instagram.com") || host.endsWith(".instagram.com")) return instagram(link, token);
        // YouTube takes no token, because nothing is downloaded or stored for it.
        if (host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")) return youtube(link);
        throw new Say("Afterglow takes sounds from TikTok, Instagram Reels and YouTube Shorts.");
    }

    // Titles that mark a cover, karaoke or tribute version.
    static final Pattern COVER = Pattern.compile(
        "(?i)\\s*[(\\[][^)\\]]*\\b(cover|karaoke|instrumental|tribute|made famous|in the style)\\b[^)\\]]*[)\\]]"
        + "|\\b(karaoke|tribute band|cover band)\\b");

    // ---- TikTok ----------------------------------------------------------

    // The page carries its data in one script tag.
    static JSONObject tiktok(String link, String token) throws Exception {
        // One Http is used for the page, the sound, the video and the cover, so cookies set by the
        // page request go with the later downloads.
        Http h = new Http();
        String html = h.text(link, null);
        // DOTALL lets the script body span lines, and the lazy group stops at the first closing
        // script tag.
        Matcher m = Pattern.compile("<script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\"[^>]*>(.*?)</script>", Pattern.DOTALL).matcher(html);
        if (!m.find()) throw new Say("TikTok didn't show this video. Try again in a minute.");

        // The data is walked through __DEFAULT_SCOPE__, then webapp.video-detail or the reflow
        // key, then itemInfo and itemStruct; any missing step leaves v null.
        JSONObject all = new JSONObject(m.group(1));
        JSONObject scope = all.optJSONObject("__DEFAULT_SCOPE__");
        JSONObject item = scope == null ? null : scope.optJSONObject("webapp.video-detail");
        if (item == null && scope != null) item = scope.optJSONObject("webapp.reflow.video.detail");
        JSONObject vd = item == null ? null : item.optJSONObject("itemInfo");
        JSONObject v = vd == null ? null : vd.optJSONObject("itemStruct");
        if (v == null) throw new Say("This TikTok isn't available. It may be private or deleted.");

        // opt returns an empty object for a missing key, so the optString calls below need no null
        // checks.
        JSONObject music = opt(v, "music");
        JSONObject video = opt(v, "video");
        JSONObject author = opt(v, "author");

        // An untitled sound, or one called "Original sound" in one of several
        // languages, counts as the creator's own.
        String title = music.optString("title", "").trim();
        // artist is read here, but its fallback comes later, after the creator name is known.
        String artist = music.optString("authorName", "").trim();
        String low = title.toLowerCase(Locale.ROOT);
        boolean original = music.optBoolean("original", false) || title.isEmpty()
            || low.startsWith("original sound") || low.startsWith("son original")
            || low.startsWith("sonido original") || low.startsWith("originalton")
            || low.startsWith("suono originale") || low.startsWith("som original");
        String creator = author.optString("uniqueId", "");
        // The placeholder title is set after original is worked out, so an untitled sound still
        // counts as original.
        if (title.isEmpty()) title = "Original sound";
        // When the sound has no author name, the creator's nickname is used, and then their
        // uniqueId.
        if (artist.isEmpty()) artist = author.optString("nickname", creator);

        // The sound's own file, if TikTok gives one; otherwise the video's audio.
        String sound = music.optString("playUrl", "");
        File got = null;
        if (!sound.isEmpty()) {
            // The sound's own file is capped at 60 MiB; a result of 2000 bytes or less is deleted
            // and not used, and any IOException, including a Say, is logged and leads to the video
            // fallback.
            try { File mp3 = new File(temp(), token + ".mp3");
                h.save(sound, "https://www.tiktok.com/", mp3, 60L * 1024 * 1024);
                if (mp3.length() > 2000) got = mp3; else mp3.delete(); }
            catch (IOException e) { Log.w(TAG, "tiktok sound", e); got = null; }
        }
        if (got == null) {                                      // no usable sound file: take it from the video
            // first skips null, empty and "null" values, so downloadAddr is used only when
            // playAddr is unusable.
            String play = first(video.optString("playAddr"), video.optString("downloadAddr"));
            if (play.isEmpty()) throw new Say("TikTok didn't share the sound of this video.");
            File vid = new File(temp(), token + ".in");
            // The video is capped at 300 MiB; extract then turns the .in file into an audio file
            // named by the token, which get later finds through audioIn.
            h.save(play, "https://www.tiktok.com/", vid, 300L * 1024 * 1024);
            extract(vid, token);
        }

        // Cover candidates in order of preference; picture logs its own failures, so a missing
        // cover never stops the share.
        picture(h, first(music.optString("coverLarge"), music.optString("coverMedium"),
            video.optString("cover"), video.optString("originCover")), token);

        JSONObject out = new JSONObject()
            .put("source", "tiktok").put("title", title).put("artist", artist)
            .put("original", original).put("caption", v.optString("desc", ""))
            .put("creator", creator).put("link", link);
        // song is set only for a named, non-original sound, giving the page a title and artist to
        // look up.
        if (!original) out.put("song", new JSONObject().put("title", title).put("artist", artist));
        return out;
    }

    // ---- Instagram -------------------------------------------------------

    static JSONObject instagram(String link, String token) throws Exception {
        // Accepts an optional account segment and reel, reels, p or tv, and captures the code:
        // "instagram.com/someone/reel/Ab_1-2/" gives "Ab_1-2".
        Matcher m = Pattern.compile("instagram\\.com/(?:[\\w.]+/)?(?:reels?|p|tv)/([\\w-]+)").matcher(link);
        if (!m.find()) throw new Say("Share a reel from Instagram.");
        Http h = new Http();
        // Whatever kind of link was shared, the code is fetched from the embed page.
        String s = h.text("https://www.instagram.com/reel/" + m.group(1) + "/embed/captioned/", null);

        // field reads both plain JSON and JSON escaped inside a script string, so either page form
        // gives the video address.
        String video = field(s, "video_url");
        if (video == null) throw new Say("Instagram didn't give Afterglow this reel. In Instagram, save the reel to your phone, then share the video from your gallery to Afterglow.");
        String song = field(s, "song_name");
        String musician = field(s, "artist_name");
        String account = field(s, "username");
        // The audio counts as original when no song name is found or when the page marks it
        // original, in either its plain or its escaped form.
        boolean original = song == null || s.contains("\"uses_original_audio\":true") || s.contains("\\\"uses_original_audio\\\":true");

        File vid = new File(temp(), token + ".in");
        h.save(video, "https://www.instagram.com/", vid, 300L * 1024 * 1024);
        extract(vid, token);
        // display_url is tried first; otherwise the src of the embed's media image is used, with
        // &amp; turned back into &.
        String cover = field(s, "display_url");
        if (cover == null) {
            Matcher im = Pattern.compile("class=\"EmbeddedMediaImage\"[^>]*src=\"([^\"]+)\"").matcher(s);
            if (im.find()) cover = im.group(1).replace("&amp;", "&");
        }
        picture(h, cover, token);

        if (account == null) account = "Instagram";
        JSONObject out = new JSONObject()
            .put("source", "instagram").put("title", original ? "Original audio" : song)
            .put("artist", !original && musician != null ? musician : account)
            .put("original", original).put("creator", account).put("link", link);
        if (!original) out.put("song", new JSONObject().put("title", song).put("artist", musician == null ? "" : musician));
        return out;
    }

    // ---- YouTube ---------------------------------------------------------

    // No audio is taken from YouTube; the link comes back as a track, named
    // from oEmbed.
    static JSONObject youtube(String link) throws Exception {
        // Captures the 11-character id after youtu.be/, /shorts/, /live/ or a v= parameter:
        // "youtu.be/abcdefghijk?si=x" gives "abcdefghijk".
        Matcher m = Pattern.compile("(?:youtu\\.be/|/shorts/|/live/|[?&]v=)([\\w-]{11})").matcher(link);
        if (!m.find()) throw new Say("Share a Short or a video from YouTube.");
        String id = m.group(1);
        String title = "", author = "";
        // oEmbed is only used for naming; any failure leaves the title empty and the author blank,
        // and the title then falls back below.
        try {
            JSONObject meta = new JSONObject(new Http().text(
                "https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode("https://www.youtube.com/watch?v=" + id, "UTF-8"), null));
            title = meta.optString("title", "");
            author = meta.optString("author_name", "");
        } catch (Exception ignored) {}
        if (title.isEmpty()) title = "YouTube video";
        // Duration 0 and a thumbnail URL built from the id; because the result has "track", get
        // returns it without looking for audio.
        JSONObject track = new JSONObject().put("id", id).put("title", title).put("artist", author)
            .put("duration", 0).put("art", "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg");
        return new JSONObject().put("source", "youtube").put("title", title).put("artist", author)
            .put("track", track).put("link", link);
    }

    // ---- Something picked out of the gallery or Files --------------------

    static JSONObject fromFile(String job, String token, String name) throws Exception {
        // The entry is removed before waiting, so a repeated request with the same job gets "gone"
        // rather than a second wait.
        Future<File> fut = incoming.remove(job);
        if (fut == null) throw new Say("The shared video is gone. Share it again.");
        File v;
        // Waits up to 180 seconds; a timeout is not caught here, so it reaches handle's generic
        // message while the copy keeps running in the pool.
        try { v = fut.get(180, TimeUnit.SECONDS); }
        catch (ExecutionException e) { throw e.getCause() instanceof Say ? (Say) e.getCause()
            : new Say("The shared video couldn't be read."); }

        // Title, artist and a picture from the file's own metadata, if it has any
        String title = null, artist = null;
        // Metadata and picture errors are only logged, so a file without tags still goes on to
        // extract.
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            mm.setDataSource(v.getPath());
            title = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            byte[] art = mm.getEmbeddedPicture();
            // The embedded cover is preferred; otherwise a frame is taken at one second (1000000
            // microseconds) into the video.
            Bitmap bmp = art != null ? BitmapFactory.decodeByteArray(art, 0, art.length)
                : mm.getFrameAtTime(1000000);
            if (bmp != null) square(bmp, new File(temp(), token + ".jpg"));
        } catch (Exception e) { Log.w(TAG, "file picture", e); }
        finally { try { mm.release(); } catch (Exception ignored) {} }

        // The retriever is released before extract moves or deletes the input file.
        extract(v, token);
        String display = "";
        // Strips a short extension from the shared name: "clip.mp4" becomes "clip".
        if (name != null && !name.isEmpty()) display = name.replaceFirst("\\.[A-Za-z0-9]{1,5}$", "");
        // Tags are used only when both title and artist are non-blank; a title alone is ignored.
        boolean real = title != null && !title.trim().isEmpty() && artist != null && !artist.trim().isEmpty();
        JSONObject out = new JSONObject().put("source", "file");
        if (real) out.put("title", title.trim()).put("artist", artist.trim()).put("original", false)
            .put("song", new JSONObject().put("title", title.trim()).put("artist", artist.trim()));
        else out.put("title", display.isEmpty() || display.matches("[\\d_ -]+|VID.*|video.*") ? "Shared sound" : display)
            .put("artist", "From a video").put("original", true);
        return out;
    }

    // ---------------------------------------------------------------------
    //  Audio comes out of the video without being redone
    // ---------------------------------------------------------------------

    static File extract(File video, String token) throws Exception {
        // Copies the first audio track into a new container without re-encoding; the extractor is
        // released in the outer finally whatever happens.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(video.getPath());
            int track = -1; MediaFormat fmt = null; boolean hasVideo = false;
            // Every track is scanned, noting whether any is video, which decides .mp3 against .mp4
            // below, and keeping the first audio track.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/")) hasVideo = true;
                if (track < 0 && mime.startsWith("audio/")) { track = i; fmt = f; }
            }
            if (track < 0) throw new Say("This video has no sound.");

            File out;
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            // AAC goes into an .m4a and Opus/Vorbis into a .webm; anything else
            // is kept as it is.
            int containerKind; String containerExt;
            // AAC goes to the MPEG-4 muxer and Opus or Vorbis to WebM; these are codecs that the
            // muxer formats take.
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) { containerKind = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4; containerExt = ".m4a"; }
            else if (MediaFormat.MIMETYPE_AUDIO_OPUS.equals(mime)
                  || MediaFormat.MIMETYPE_AUDIO_VORBIS.equals(mime)) { containerKind = MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM; containerExt = ".webm"; }
            else {
                // For other codecs the input is kept whole: MPEG audio with no video track becomes
                // .mp3, and anything else becomes .mp4, which file() serves as video/mp4.
                out = new File(temp(), token + (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime) && !hasVideo ? ".mp3" : ".mp4"));
                move(video, out);                 // already whole, whatever it is
                return out;
            }

            out = new File(temp(), token + containerExt);
            MediaMuxer mux = new MediaMuxer(out.getPath(), containerKind);
            try {
                // The track must be added before start, and the returned index is what
                // writeSampleData expects.
                int dst = mux.addTrack(fmt);
                mux.start();
                ex.selectTrack(track);
                // The buffer is at least 1 MiB, or the track's maximum input size when that is
                // larger, so one sample always fits.
                ByteBuffer buf = ByteBuffer.allocate(Math.max(fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0, 1 << 20));
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (;;) {
                    // readSampleData returns a negative count once the selected track has no more
                    // samples, which ends the loop.
                    int n = ex.readSampleData(buf, 0);
                    if (n < 0) break;
                    long t = ex.getSampleTime();
                    // Samples with a negative time are not written, but the extractor still
                    // advances past them.
                    if (t >= 0) {
                        // The extractor's sync flag is carried over as the muxer's key-frame flag.
                        info.set(0, n, t, (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        mux.writeSampleData(dst, buf, info);
                    }
                    ex.advance();
                }
                // stop finishes the container; release still runs if any step above throws.
                mux.stop();
            } finally { mux.release(); }
            // The input is deleted only after a successful mux; if muxing fails, the .in file
            // stays for tidy to remove.
            video.delete();
            return out;
        } finally { ex.release(); }
    }

    // ---------------------------------------------------------------------
    //  A sound you keep
    // ---------------------------------------------------------------------

    static synchronized JSONObject keep(String token) throws Exception {
        // synchronized so two quick keeps of one token can't make two ids: the second call reads
        // the id the first wrote into the token's JSON.
        if (token == null || !TOKEN.matcher(token).matches()) throw new Say("Nothing to keep.");
        File meta = new File(temp(), token + ".json");
        if (!meta.isFile()) throw new Say("This sound is gone. Share the video again.");
        JSONObject s = new JSONObject(read(meta));

        // An id already in the JSON means the sound was kept earlier, and the same track is
        // returned without moving anything.
        String id = s.optString("id", "");
        if (id.isEmpty()) {
            // "ag", eight random letters or digits and "_" always match SOUND, which info, stream
            // and where check.
            id = "ag" + rand(8) + "_";
            File src = audioIn(temp(), token);
            if (src == null) throw new Say("This sound is gone. Share the video again.");
            // The kept file keeps the extension of the cache file, so audioIn finds it under the
            // new id.
            File dst = new File(sounds(), id + ext(src));
            move(src, dst);
            // The timestamp is reset because a rename keeps the old one, and tidy removes unlisted
            // kept sounds by age one hour after this time.
            dst.setLastModified(System.currentTimeMillis());
            File art = new File(temp(), token + ".jpg");
            if (art.isFile()) move(art, new File(sounds(), id + ".jpg"));
            s.put("id", id).put("kept", System.currentTimeMillis())
                .put("art", new File(sounds(), id + ".jpg").isFile() ? "/api/share/art?id=" + id : "");
            // The JSON under the id in the sounds folder is what info reads.
            write(new File(sounds(), id + ".json"), s.toString());
            // Besides answering a repeated keep, where reads this id to serve the kept files for
            // requests that still use the token.
            write(meta, s.toString());            // same id, should the token still be asked for
        }
        return track(id, s);
    }

    /**
     * Title falls back to "Sound" and duration to 0; art is set only when the kept .jpg exists.
     */
    static JSONObject track(String id, JSONObject s) throws Exception {
        return new JSONObject().put("id", id).put("title", s.optString("title", "Sound"))
            .put("artist", s.optString("artist", "")).put("duration", s.optLong("duration", 0))
            .put("art", new File(sounds(), id + ".jpg").isFile() ? "/api/share/art?id=" + id : "");
    }

    /**
     * Both the JSON and a non-empty audio file must exist; either one missing gives the same
     * message.
     */
    static JSONObject info(String id) throws Exception {
        if (id == null || !SOUND.matcher(id).matches()) throw new Say("This isn't a shared sound.");
        File meta = new File(sounds(), id + ".json");
        if (!meta.isFile() || audioIn(sounds(), id) == null)
            throw new Say("This sound isn't on this phone any more.");
        JSONObject s = new JSONObject(read(meta));
        // The answer is the whole stored metadata plus a track built from it, with id and art
        // rebuilt from what is on disk.
        s.put("track", track(id, s)).put("id", id)
            .put("art", new File(sounds(), id + ".jpg").isFile() ? "/api/share/art?id=" + id : "");
        s.remove("token");
        return s;
    }

    /**
     * Deletes every cache file whose name starts with the token and a dot, including .part files
     * and the audio, .jpg and .json.
     */
    static void drop(String token) {
        if (token == null || !TOKEN.matcher(token).matches()) return;
        File[] l = temp().listFiles();
        if (l != null) for (File f : l) if (f.getName().startsWith(token + ".")) f.delete();
    }

    // ---------------------------------------------------------------------
    //  Whatever the phone was asked and forgot to mind
    // ---------------------------------------------------------------------

    static void tidy() {
        // Any file in the share cache older than 24 hours goes, whatever its token, including
        // stray .part and picture spool files.
        long now = System.currentTimeMillis();
        File[] loose = temp().listFiles();
        if (loose != null) for (File f : loose)
            if (now - f.lastModified() > 24L * 3600 * 1000) f.delete();

        // Kept sounds that library.json no longer mentions go after an hour.
        File library = new File(files != null ? files : sounds().getParentFile(), "library.json");
        if (!library.isFile()) return;
        String lib; try { lib = read(library); } catch (IOException e) { return; }
        // A missing, unreadable or shorter-than-two-character library stops here, so kept sounds
        // are not deleted on the strength of an empty list.
        if (lib.length() < 2) return;
        File[] kept = sounds().listFiles();
        if (kept == null) return;
        for (File f : kept) {
            // The id is the name up to its first dot: "ag1a2b3c4d_.json", ".m4a" and ".jpg" all
            // give "ag1a2b3c4d_".
            String id = f.getName().replaceFirst("\\..*$", "");
            // A plain substring test on the library text: any mention of the id keeps all its
            // files, and unlisted files go only after an hour.
            if (!lib.contains(id) && now - f.lastModified() > 3600000L) f.delete();
        }
    }

    // ---------------------------------------------------------------------
    //  What is this song?
    // ---------------------------------------------------------------------

    // Looks the song up in up to three twelve-second windows of the sound; a
    // cover is used only if no window names anything better.
    static JSONObject find(Uri u) throws Exception {
        // The sound is found by t or id through where, so it works both before and after it is
        // kept.
        File vid = where(u, false);
        if (vid == null) throw new Say("This sound is gone. Share the video again.");
        // Decodes at most 15 * 16 = 240 seconds, which is 16000 samples per second after
        // conversion.
        short[] pcm = decode16k(vid, 15 * 16);
        // Under 3 seconds (48000 samples) is refused before anything is sent.
        if (pcm.length < 3 * 16000) throw new Say("The sound is too short to find its song.");
        int[] starts;
        // Up to 15 seconds, a single window from the start is used; a 10 second sound sends all
        // 160000 samples as 10000 ms.
        if (pcm.length <= 15 * 16000) starts = new int[] { 0 };
        else {
            // For a 30 second sound (480000 samples), mid is 144000, so the windows start at 9 s,
            // at 1 s, and at max(0, 480000 - 208000) = 272000, which is 17 s.
            int mid = pcm.length / 2 - 6 * 16000;
            starts = new int[] { mid, 16000, Math.max(0, pcm.length - 13 * 16000) };
        }
        // asked means at least one window got an answer; gone holds the last failure, to report
        // when none did.
        boolean asked = false; IOException gone = null;
        JSONObject cover = null;               // first cover match, used if nothing better turns up
        for (int at : starts) {
            try {
                // Each window is at most 12 seconds (192000 samples); a Say from ask, such as busy
                // or a bad status, is an IOException, so the next window is still tried.
                JSONObject r = shazam(pcm, at, Math.min(12 * 16000, pcm.length - at));
                asked = true;
                if (r == null) continue;
                // Title and artist are tested together, so a cover marker in either one defers
                // that match.
                if (COVER.matcher(r.optString("title") + " / " + r.optString("artist")).find()) {
                    if (cover == null) cover = r;
                    continue;
                }
                return r;
            } catch (IOException e) { gone = e; }
        }
        // The stored cover has its bracketed markers stripped: "Hello (Piano Cover)" becomes
        // "Hello", marked cover true.
        if (cover != null) return cover.put("title", COVER.matcher(cover.optString("title")).replaceAll("").trim())
            .put("cover", true);
        // Raised only when every window failed: offline goes to handle as UnknownHostException,
        // and other failures become a Say; answers with no match give none.
        if (!asked && gone != null) throw gone instanceof UnknownHostException ? gone
            : new Say("Song search didn't answer. Try again in a minute.");
        return new JSONObject().put("none", true);
    }

    static JSONObject shazam(short[] pcm, int at, int len) throws Exception {
        // Milliseconds come from the sample count at 16 kHz: 192000 samples give "12000".
        JSONObject r = ask(ShazamSig.make(pcm, at, len), String.valueOf(len * 1000 / 16000));
        // A "none" answer becomes null, which find treats as no match for that window.
        return r.optBoolean("none") ? null : r;
    }

    // Also reached from the page as /api/share/ask, with a signature it made itself.
    static JSONObject ask(String signature, String msText) throws Exception {
        // Accepts only a base64 Shazam signature data URI of at most 400000 characters, whether it
        // came from find or from the page.
        if (signature == null || !signature.startsWith("data:audio/vnd.shazam.sig;base64,")
                || signature.length() > 400000) throw new Say("Nothing to look up.");
        int sampleMs = 12000;
        // A missing or unparsable ms falls back to 12000.
        try { sampleMs = Integer.parseInt(msText); } catch (Exception ignored) {}
        // ShazamSig.body builds the request text from the signature, the sample length and the
        // current time.
        byte[] body = ShazamSig.body(signature, sampleMs, System.currentTimeMillis()).getBytes("UTF-8");
        // Two fresh random UUIDs go into the path for each lookup.
        String rid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        URL url = new URL("https://amp.shazam.com/discovery/v5/en/US/android/-/tag/"
            + rid + "/" + UUID.randomUUID() + "?sync=true&webv3=true&sampling=true&connected=&shazamapiversion=v3&sharehub=true&video=v3");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // 15 second connect and 20 second read timeouts; a timeout is an IOException, which find
        // treats as a failed window.
        c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Content-Language", "en_US");
        c.setRequestProperty("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 14)");
        OutputStream o = c.getOutputStream(); o.write(body); o.close();
        int code = c.getResponseCode();
        // 429 gets its own message; any other non-200 status is shown with its code.
        if (code == 429) { c.disconnect(); throw new Say("Song search is busy. Try again in a minute."); }
        if (code != 200) { c.disconnect(); throw new Say("Song search answered " + code + ". Try again."); }
        // The answer is read with a 4 MiB cap.
        JSONObject d = new JSONObject(new String(readAll(c.getInputStream(), 4 << 20), "UTF-8"));
        JSONObject track = d.optJSONObject("track");
        // No track, or a track without a title, is reported as none.
        if (track == null || track.optString("title", "").isEmpty()) return new JSONObject().put("none", true);
        JSONObject art = opt(track, "images");
        // key falls back to the title, and art takes the high-quality cover before the plain one.
        JSONObject out = new JSONObject().put("key", track.optString("key", track.optString("title")))
            .put("title", track.optString("title")).put("artist", track.optString("subtitle", ""))
            .put("art", first(art.optString("coverarthq"), art.optString("coverart")));
        // Where in the window the match was heard, and its frequency skew
        JSONArray hits = d.optJSONArray("matches");
        // Offset and frequency skew come from the first match, and n counts all matches.
        if (hits != null && hits.length() > 0) {
            JSONObject h = hits.optJSONObject(0);
            if (h != null) out.put("offset", h.optDouble("offset", 0))
                .put("skew", h.optDouble("frequencyskew", 0)).put("n", hits.length());
        }
        return out;
    }

    // Decodes up to maxSec seconds of the first audio track to 16 kHz mono
    static short[] decode16k(File f, int maxSec) throws Exception {
        // The codec and extractor are stopped and released in the finally block, even when
        // decoding throws.
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(f.getPath());
            int track = -1; MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat ff = ex.getTrackFormat(i);
                String mime = ff.getString(MediaFormat.KEY_MIME);
                // The first audio track is taken, and the search stops there.
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = ff; break; }
            }
            if (track < 0) throw new Say("This sound can't be read.");
            ex.selectTrack(track);
            // The decoder is chosen by the track's MIME type and configured straight from the
            // container's format.
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            // Rate and channel count from the container are used until the decoder reports its own
            // output format.
            int in = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int ch = Math.max(1, fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            // Starts with room for 20 seconds at the input rate (at least 8000 Hz) and doubles
            // whenever a buffer would not fit.
            float[] mono = new float[Math.max(in, 8000) * 20];       // twenty seconds to start; grows as needed
            int n = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean eof = false, floats = false;
            // A one-minute wall-clock cap; when it runs out, whatever was decoded so far is used.
            long deadline = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < deadline) {
                if (!eof) {
                    // Waits up to 10 ms (10000 microseconds) for an input buffer; a negative index
                    // just means none was free this round.
                    int ib = codec.dequeueInputBuffer(10000);
                    if (ib >= 0) {
                        ByteBuffer b = codec.getInputBuffer(ib);
                        int s = ex.readSampleData(b, 0);
                        // End of stream is queued once, after which the loop only drains output.
                        if (s < 0) { codec.queueInputBuffer(ib, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eof = true; }
                        else { codec.queueInputBuffer(ib, 0, s, Math.max(0, ex.getSampleTime()), 0); ex.advance(); }
                    }
                }
                int ob = codec.dequeueOutputBuffer(info, 10000);
                // A format change can change the rate, the channel count and whether samples are
                // floats, and all of these are read from the output format.
                if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    in = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    ch = Math.max(1, of.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    floats = of.containsKey(MediaFormat.KEY_PCM_ENCODING)
                        && of.getInteger(MediaFormat.KEY_PCM_ENCODING) == android.media.AudioFormat.ENCODING_PCM_FLOAT;
                } else if (ob >= 0) {
                    ByteBuffer b = codec.getOutputBuffer(ob);
                    if (b != null && info.size > 0) {
                        b.position(info.offset); b.limit(info.offset + info.size);
                        // PCM is read in native byte order from exactly the bytes this buffer
                        // holds.
                        ByteBuffer pcm = b.slice().order(ByteOrder.nativeOrder());
                        if (floats) {
                            FloatBuffer fb = pcm.asFloatBuffer();
                            int frames = fb.remaining() / ch;
                            if (n + frames > mono.length) mono = Arrays.copyOf(mono, Math.max(mono.length * 2, n + frames));
                            for (int i = 0; i < frames; i++) {
                                float s = 0;
                                for (int c = 0; c < ch; c++) s += fb.get(i * ch + c);
                                // Channels are averaged and float samples are scaled to the 16-bit
                                // range, so both paths give values on the same scale.
                                mono[n++] = s / ch * 32767;
                            }
                        } else {
                            ShortBuffer sb = pcm.asShortBuffer();
                            int frames = sb.remaining() / ch;
                            if (n + frames > mono.length) mono = Arrays.copyOf(mono, Math.max(mono.length * 2, n + frames));
                            for (int i = 0; i < frames; i++) {
                                float s = 0;
                                for (int c = 0; c < ch; c++) s += sb.get(i * ch + c);
                                // 16-bit samples are averaged across channels and stay in their
                                // own range.
                                mono[n++] = s / ch;
                            }
                        }
                    }
                    // Each output buffer is returned to the codec before the loop asks for
                    // another.
                    codec.releaseOutputBuffer(ob, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    // Stops once maxSec seconds have been gathered at the current rate, for
                    // example 44100 * 240 samples.
                    if (n >= in * maxSec) break;
                }
            }
            // Only the first maxSec seconds are passed on, with their rate, to ShazamSig.to16k,
            // whose result is returned as is.
            int use = Math.min(n, in * maxSec);
            return ShazamSig.to16k(mono, use, in);
        } finally {
            if (codec != null) { try { codec.stop(); codec.release(); } catch (Exception ignored) {} }
            ex.release();
        }
    }

    // ---------------------------------------------------------------------
    //  Small helpers
    // ---------------------------------------------------------------------

    static File audioIn(File dir, String stem) {
        // Empty files are skipped, so a zero-length file under one extension does not hide a real
        // file under another.
        for (String e : AUDIO) {
            File f = new File(dir, stem + e);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    /**
     * Returns the extension with its dot, from the last dot: "a.b.m4a" gives ".m4a", and a name
     * with no dot gives "".
     */
    static String ext(File f) {
        String n = f.getName(); int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i);
    }

    /**
     * Resolves t or id to the audio or art file; a valid token whose JSON holds an id is sent on
     * to the kept files.
     */
    static File where(Uri u, boolean art) throws Exception {
        String token = u.getQueryParameter("t");
        String id = u.getQueryParameter("id");
        // A token whose sound has been kept points to the kept id
        if (token != null && TOKEN.matcher(token).matches()) {
            File t = new File(temp(), token + ".json");
            if (t.isFile()) {
                String known = new JSONObject(read(t)).optString("id", "");
                if (!known.isEmpty()) id = known;
            }
            // A sound not yet kept is served from the cache: the token's .jpg for art, otherwise
            // its audio found through audioIn.
            if (id == null || !SOUND.matcher(id).matches()) {
                File f = art ? new File(temp(), token + ".jpg") : audioIn(temp(), token);
                return f != null && f.isFile() ? f : null;
            }
        }
        // Reached with a valid id, either from the query or from a kept token; the file must exist
        // or null is returned.
        if (id != null && SOUND.matcher(id).matches()) {
            File f = art ? new File(sounds(), id + ".jpg") : audioIn(sounds(), id);
            return f != null && f.isFile() ? f : null;
        }
        return null;
    }

    /**
     * Downloads at most 8 MiB; any failure, including an image that won't decode, is logged and
     * leaves no picture.
     */
    static void picture(Http h, String url, String token) {
        if (url == null || url.isEmpty()) return;
        try { byte[] b = h.bytes(url, null, 8 << 20);
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            if (bmp != null) square(bmp, new File(temp(), token + ".jpg")); }
        catch (Exception e) { Log.w(TAG, "picture", e); }
    }

    /**
     * Crops the centre square: 1080x1920 gives size 1080, x 0, y 420, which is then scaled to
     * 720x720 and written as JPEG at quality 88.
     */
    static void square(Bitmap bmp, File to) throws IOException {
        int size = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap crop = Bitmap.createBitmap(bmp, (bmp.getWidth() - size) / 2, (bmp.getHeight() - size) / 2, size, size);
        if (size > 720) crop = Bitmap.createScaledBitmap(crop, 720, 720, true);
        FileOutputStream fo = new FileOutputStream(to);
        try { crop.compress(Bitmap.CompressFormat.JPEG, 88, fo); } finally { fo.close(); }
    }

    /**
     * The duration in milliseconds is rounded to seconds (12499 ms gives 12); a missing value or
     * any failure gives 0.
     */
    static long seconds(File f) {
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try { mm.setDataSource(f.getPath());
            String d = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Math.round(Long.parseLong(d) / 1000.0);
        } catch (Exception e) { return 0; } finally { try { mm.release(); } catch (Exception ignored) {} }
    }

    /**
     * Uses the provider's display name, then the last path segment, then "".
     */
    static String nameOf(ContentResolver cr, Uri u) {
        try (Cursor c = cr.query(u, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) { String n = c.getString(0); if (n != null) return n; }
        } catch (Exception ignored) {}
        String last = u.getLastPathSegment();
        return last == null ? "" : last;
    }

    /**
     * A rename is tried first; if it fails, for example across file systems, the file is copied
     * with no size cap and the source deleted.
     */
    static void move(File from, File to) throws IOException {
        if (from.renameTo(to)) return;
        copy(new FileInputStream(from), to, Long.MAX_VALUE);
        from.delete();
    }

    // Never leaves a half-written file where a later call would find it
    static void copy(InputStream in, File to, long limit) throws IOException {
        // The data goes to a .part file, and only a complete copy is renamed into place, so
        // audioIn and read never see a partial file.
        File part = new File(to.getPath() + ".part");
        try (InputStream s = in; OutputStream o = new FileOutputStream(part)) {
            byte[] b = new byte[65536]; int n; long total = 0;
            // The size check comes before the write, so at most limit bytes reach the disk; Say is
            // an IOException, so the .part file is removed by the catch.
            while ((n = s.read(b)) > 0) { total += n; if (total > limit) throw new Say("This video is too big."); o.write(b, 0, n); }
        } catch (IOException e) { part.delete(); throw e; }
        // A failed rename removes the .part file and fails the copy.
        if (!part.renameTo(to)) { part.delete(); throw new IOException("rename"); }
    }

    /**
     * The limit is checked after each write, so the data can pass it by up to one 32 KiB block
     * before the IOException.
     */
    static byte[] readAll(InputStream in, int limit) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[32768]; int n;
            while ((n = s.read(b)) > 0) { o.write(b, 0, n); if (o.size() > limit) throw new IOException("too big"); }
            return o.toByteArray();
        }
    }

    static String read(File f) throws IOException {
        // Reads a file as UTF-8, with a 16 MiB cap.
        return new String(readAll(new FileInputStream(f), 16 << 20), "UTF-8");
    }

    /**
     * Writes to a .part file and renames it over f, so a reader sees either the old content or the
     * new.
     */
    static void write(File f, String s) throws IOException {
        File part = new File(f.getPath() + ".part");
        try (OutputStream o = new FileOutputStream(part)) { o.write(s.getBytes("UTF-8")); }
        if (!part.renameTo(f)) throw new IOException("rename");
    }

    /**
     * Returns an empty object for a missing key or a non-object value, so callers can chain opt
     * reads without null checks.
     */
    static JSONObject opt(JSONObject o, String k) { JSONObject v = o.optJSONObject(k); return v == null ? new JSONObject() : v; }

    /**
     * Returns the first value that is not null, not empty and not the text "null", or "" when
     * there is none.
     */
    static String first(String... a) { for (String s : a) if (s != null && !s.isEmpty() && !"null".equals(s)) return s; return ""; }

    // Reads a JSON string field from page source, plain or escaped inside a script string
    static String field(String s, String k) {
        // The plain form "k":"..." is tried first, allowing escaped characters; failing that, the
        // escaped form inside a script string, where doubled backslashes are halved.
        String v = null;
        Matcher m = Pattern.compile("\"" + k + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(s);
        if (m.find()) v = m.group(1);
        else { Matcher m2 = Pattern.compile("\\\\\"" + k + "\\\\\"\\s*:\\s*\\\\\"(.*?)\\\\\"").matcher(s);
            if (m2.find()) v = m2.group(1).replace("\\\\", "\\"); }
        // An empty value counts as missing.
        if (v == null || v.isEmpty()) return null;
        v = v.replace("\\/", "/");
        Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(v); StringBuffer sb = new StringBuffer();
        while (u.find()) u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
        u.appendTail(sb);
        return sb.toString().replace("\\\"", "\"");
    }

    private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Each letter is one of 36, picked by SecureRandom, so a 16-letter token has 36^16 possible
     * values.
     */
    static String rand(int n) { StringBuilder b = new StringBuilder(); for (int i = 0; i < n; i++) b.append(ALPHA.charAt(rnd.nextInt(ALPHA.length()))); return b.toString(); }

    // ---------------------------------------------------------------------
    //  Saving a picture from the page
    // ---------------------------------------------------------------------

    // A JPEG sent by the page in base64 chunks, saved to Pictures/Afterglow.
    static JSONObject picture(Uri u) throws Exception {
        // The page sends the picture in order as chunks i = 0 to n - 1 under one id; only the last
        // chunk gives a result.
        String id = u.getQueryParameter("id");
        String name = u.getQueryParameter("name");
        String frame = u.getQueryParameter("d");
        // A missing or non-numeric i or n throws NumberFormatException, which handle answers with
        // the generic message.
        int i = Integer.parseInt(u.getQueryParameter("i"));
        int n = Integer.parseInt(u.getQueryParameter("n"));
        // The id is limited to 1 to 16 lowercase letters or digits because it becomes part of the
        // spool file name; n is limited to 1 to 200.
        if (id == null || !id.matches("[a-z0-9]{1,16}") || frame == null
            || n < 1 || n > 200 || i < 0 || i >= n)
            throw new Say("The picture didn't arrive.");

        // Chunks are appended to a spool file; the picture is decoded once the
        // last one arrives
        File spool = new File(temp(), "pic-" + id + ".b64");
        // Chunk 0 starts a new spool, so a retried upload doesn't append to an old one.
        if (i == 0) spool.delete();
        try (OutputStream o = new FileOutputStream(spool, true)) { o.write(frame.getBytes("US-ASCII")); }
        // Every chunk but the last is answered with more: true.
        if (i < n - 1) return new JSONObject().put("ok", true).put("more", true);

        // The joined base64 is decoded and the spool deleted; fewer than 100 bytes is treated as a
        // failed upload.
        byte[] jpg = Base64.decode(read(spool), Base64.DEFAULT);
        spool.delete();
        if (jpg.length < 100) throw new Say("The picture didn't arrive.");
        // Characters that file names can't hold are removed; with no name, "Afterglow Packed.jpg"
        // is used.
        String file = (name == null ? "Afterglow Packed" : name.replaceAll("[\\\\/:*?\"<>|]", "").trim()) + ".jpg";

        // From API 29 the file goes through MediaStore into Pictures/Afterglow, because
        // RELATIVE_PATH exists only from that version.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, file);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Afterglow");
            ContentResolver cr = app.getContentResolver();
            Uri d = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (d == null) throw new Say("The picture couldn't be saved.");
            try (OutputStream os = cr.openOutputStream(d)) { os.write(jpg); }
            return new JSONObject().put("ok", true).put("name", file).put("where", "Pictures › Afterglow");
        }
        // Before Android 10: the app's own external Pictures folder
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(files, "pictures");
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, file))) { os.write(jpg); }
        return new JSONObject().put("ok", true).put("name", file).put("where", "Afterglow's Pictures folder");
    }

    /**
     * Every JSON answer is marked no-store; any status other than 200 and 404 gets the phrase "Bad
     * Gateway".
     */
    static WebResourceResponse json(int status, JSONObject body) {
        Map<String, String> h = new HashMap<>(); h.put("Cache-Control", "no-store");
        try { return new WebResourceResponse("application/json", "utf-8", status,
            status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Gateway", h,
            new ByteArrayInputStream(body.toString().getBytes("UTF-8"))); }
        catch (Exception e) { return null; }
    }

    /**
     * User-facing errors are all sent as 502 with an error field.
     */
    static WebResourceResponse err(String message) {
        try { return json(502, new JSONObject().put("error", message)); } catch (Exception e) { return null; }
    }

    // Serves a file, typed by its extension.
    static WebResourceResponse file(File f) throws Exception {
        // A missing file is a JSON 404; the type comes from the extension, and anything unlisted,
        // in practice the .jpg art, is served as image/jpeg.
        if (f == null) return json(404, new JSONObject().put("error", "Not found"));
        String extension = ext(f);
        String m = extension.equals(".mp3") ? "audio/mpeg" : extension.equals(".m4a") ? "audio/mp4"
            : extension.equals(".webm") ? "audio/webm" : extension.equals(".mp4") ? "video/mp4" : "image/jpeg";
        Map<String, String> h = new HashMap<>(); h.put("Cache-Control", "no-store");
        // The length comes from the file, so the answer gives its size up front.
        h.put("Content-Length", String.valueOf(f.length()));
        return new WebResourceResponse(m, null, 200, "OK", h, new FileInputStream(f));
    }

    /**
     * An IOException whose message is shown to the user; being an IOException lets it pass through
     * copy and the Http methods, and through copy's cleanup.
     */
    static final class Say extends IOException { Say(String m) { super(m); } }

    // Follows redirects by hand, up to eight, carrying cookies across them.
    static final class Http {
        /**
         * Cookie name to value; a later Set-Cookie with the same name replaces the value, and
         * insertion order sets the header order.
         */
        final Map<String, String> cookies = new LinkedHashMap<>();

        HttpURLConnection open(String address, String referer) throws IOException {
            // Redirects are followed by hand so cookies set on each hop go with the next request;
            // after eight hops the request fails.
            for (int hop = 0; hop < 8; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", UA);
                c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
                if (referer != null) c.setRequestProperty("Referer", referer);
                if (!cookies.isEmpty()) {
                    StringBuilder ck = new StringBuilder();
                    for (Map.Entry<String, String> e : cookies.entrySet())
                        ck.append(ck.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
                    c.setRequestProperty("Cookie", ck.toString());
                }
                // getResponseCode sends the request, so the cookie header has to be set before
                // this line.
                int code = c.getResponseCode();
                // Cookies are taken from every response, redirects included; only the name=value
                // before the first semicolon is kept.
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie"))
                        for (String s : e.getValue()) {
                            String kv = s.split(";", 2)[0]; int i = kv.indexOf('=');
                            if (i > 0) cookies.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
                        }
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location"); c.disconnect();
                    if (loc == null) throw new IOException("redirect without a place");
                    // A relative Location is resolved against the current address.
                    address = new URL(new URL(address), loc).toString();
                    continue;
                }
                // 404 and 410 mean the video is gone, 403 and 429 mean a refusal, and any status
                // other than 200 or 206 is a plain IOException.
                if (code == 404 || code == 410) { c.disconnect(); throw new Say("This video isn't there any more."); }
                if (code == 403 || code == 429) { c.disconnect(); throw new Say("The site said no for now. Try again in a few minutes."); }
                if (code != 200 && code != 206) { c.disconnect(); throw new IOException("HTTP " + code); }
                return c;
            }
            throw new IOException("too many redirects");
        }

        /**
         * Reads the whole response up to limit bytes.
         */
        byte[] bytes(String u, String referer, int limit) throws IOException {
            return readAll(open(u, referer).getInputStream(), limit);
        }
        /**
         * Pages are read as UTF-8, with a 12 MiB cap.
         */
        String text(String u, String referer) throws IOException { return new String(bytes(u, referer, 12 << 20), "UTF-8"); }
        /**
         * Streams the response to disk through copy, so the size cap and the .part file rules
         * apply.
         */
        void save(String u, String referer, File to, long limit) throws IOException {
            copy(open(u, referer).getInputStream(), to, limit);
        }
    }
}

/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import shadows.Riff;

/**
 * A queue player without an audio device: it reads each track whole through the data source
 * factory (so tracks are fetched and cached as in playback), takes a track's length from the media
 * read (Riff), and runs the position on the clock, moving on when a track's time is up, or at once
 * when its length can't be measured.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final DataSource.Factory sources;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    /** Play order when shuffled: the current item first, then the rest at random. */
    private final List<Integer> shuffled = new ArrayList<>();

    private int index;
    private long positionMs;
    private long since;
    private long durationMs = C.TIME_UNSET;
    private boolean playWhenReady;
    private boolean shuffle;
    private int repeatMode = REPEAT_MODE_OFF;
    private int state = STATE_IDLE;
    private PlaybackException error;
    private PlaybackException raised;
    private int loads;
    private boolean released;

    private MediaItem itemBefore;
    private boolean playingBefore;

    private final Runnable trackEnded = () -> {
        begin();
        int next = getCurrentTimeline().getNextWindowIndex(index, repeatMode, shuffle);
        if (next == C.INDEX_UNSET) {
            state = STATE_ENDED;
            positionMs = Math.max(positionMs, durationMs);
        } else {
            positionMs = 0;
            if (next != index) {
                index = next;
                load();
            }
        }
        end(MEDIA_ITEM_TRANSITION_REASON_AUTO, false);
    };

    ExoPlayerImpl(Builder b) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        sources = b.mediaSourceFactory.getDataSourceFactory();
    }

    // ── changes and their events ──

    private void begin() {
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        itemBefore = getCurrentMediaItem();
        playingBefore = isPlaying();
    }

    private void end(int transitionReason, boolean timelineChanged) {
        since = SystemClock.elapsedRealtime();
        handler.removeCallbacks(trackEnded);
        boolean playing = isPlaying();
        // a track of unknown length ends a moment after it is read (a moment, so that repeating it doesn't hold the looper)
        if (playing) handler.postDelayed(trackEnded, durationMs == C.TIME_UNSET ? 1 : Math.max(0, durationMs - positionMs));
        MediaItem item = getCurrentMediaItem();
        PlaybackException failure = raised;
        raised = null;
        for (Listener l : listeners) {
            if (timelineChanged) l.onTimelineChanged(getCurrentTimeline(), TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
            if (item != itemBefore) l.onMediaItemTransition(item, transitionReason);
            if (playing != playingBefore) l.onIsPlayingChanged(playing);
            if (failure != null) l.onPlayerError(failure);
            // onEvents fires after every change here, even when nothing changed, where ExoPlayer
            // calls it only when at least one event occurred.
            l.onEvents(this, new Events(timelineChanged));
        }
    }

    /**
     * A new order is drawn on every list or shuffle change, with the current item first, where
     * ExoPlayer keeps its shuffle order and inserts added items into it at random.
     */
    private void reshuffle() {
        shuffled.clear();
        for (int i = 0; i < items.size(); i++) if (i != index) shuffled.add(i);
        Collections.shuffle(shuffled);
        if (!items.isEmpty()) shuffled.add(0, index);
    }

    /** Starts reading the current track; the player buffers until it is read. */
    private void load() {
        int id = ++loads;
        durationMs = C.TIME_UNSET;
        if (items.isEmpty()) {
            state = STATE_ENDED;
            return;
        }
        state = STATE_BUFFERING;
        MediaItem item = items.get(index);
        loader.execute(() -> {
            long length = C.TIME_UNSET;
            PlaybackException failure = null;
            try {
                length = read(item);
            } catch (IOException | RuntimeException e) {
                failure = new PlaybackException(e.getMessage(), e, errorCode(e));
            }
            long found = length;
            PlaybackException failed = failure;
            handler.post(() -> loaded(id, found, failed));
        });
    }

    private void loaded(int id, long length, PlaybackException failure) {
        if (id != loads || released) return;
        begin();
        if (failure != null) {
            state = STATE_IDLE;
            error = raised = failure;
        } else {
            state = STATE_READY;
            durationMs = length;
        }
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    /** Reads a track whole and returns its length in ms, or C.TIME_UNSET when it isn't RIFF media with sound (Riff). */
    private long read(MediaItem item) throws IOException {
        if (item.uri == null) throw new IOException("No address for " + item.mediaId);
        DataSource source = sources.createDataSource();
        // The whole track is held in memory before it can play, where ExoPlayer streams media and
        // starts playing while it loads.
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        try {
            source.open(new DataSpec(item.uri, null));
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; media.write(buffer, 0, n)) {
                if (Thread.interrupted()) throw new InterruptedIOException();
            }
        } finally {
            source.close();
        }
        long ms = Riff.durationMs(media.toByteArray());
        return ms >= 0 ? ms : C.TIME_UNSET;
    }

    private static int errorCode(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            if (t instanceof UnknownHostException || t instanceof ConnectException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        }
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    // ── Player ──

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        loader.shutdownNow();
        listeners.clear();
        state = STATE_IDLE;
    }

    @Override public void prepare() {
        if (state != STATE_IDLE || released) return;
        begin();
        error = null;
        load();
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    private void setPlayWhenReady(boolean play) {
        begin();
        playWhenReady = play;
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    /**
     * Ignored here, where ExoPlayer applies the attributes to its audio output and, when
     * handleAudioFocus is true, requests and reacts to audio focus.
     */
    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public int getPlaybackState() { return state; }

    @Override public long getCurrentPosition() {
        long at = positionMs + (isPlaying() ? SystemClock.elapsedRealtime() - since : 0);
        return durationMs == C.TIME_UNSET ? at : Math.min(at, durationMs);
    }

    @Override public long getDuration() { return durationMs; }

    /**
     * Speed is always 1 here, since this class has no setter for playback parameters.
     */
    @Override public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }

    @Override public PlaybackException getPlayerError() { return error; }

    @Override public Timeline getCurrentTimeline() {
        List<Integer> order = new ArrayList<>(shuffled);
        int count = items.size();
        return new Timeline() {
            @Override public int getWindowCount() { return count; }

            @Override public int getFirstWindowIndex(boolean shuffle) {
                return count == 0 ? C.INDEX_UNSET : shuffle ? order.get(0) : 0;
            }

            @Override public int getLastWindowIndex(boolean shuffle) {
                return count == 0 ? C.INDEX_UNSET : shuffle ? order.get(count - 1) : count - 1;
            }

            @Override protected int step(int windowIndex, int step, boolean shuffle) {
                return shuffle ? order.get(order.indexOf(windowIndex) + step) : windowIndex + step;
            }
        };
    }

    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(index); }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public int getNextMediaItemIndex() {
        return items.isEmpty() ? C.INDEX_UNSET : getCurrentTimeline().getNextWindowIndex(index, repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode, shuffle);
    }

    @Override public int getPreviousMediaItemIndex() {
        return items.isEmpty() ? C.INDEX_UNSET : getCurrentTimeline().getPreviousWindowIndex(index, repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode, shuffle);
    }

    @Override public int getMediaItemCount() { return items.size(); }

    @Override public MediaItem getMediaItemAt(int index) { return items.get(index); }

    @Override public boolean getShuffleModeEnabled() { return shuffle; }

    @Override public void setShuffleModeEnabled(boolean on) {
        begin();
        shuffle = on;
        reshuffle();
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, true);
    }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void setRepeatMode(int repeatMode) {
        begin();
        this.repeatMode = repeatMode;
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        begin();
        items.clear();
        items.addAll(mediaItems);
        // An out-of-range start index is clamped here, where ExoPlayer throws
        // IllegalSeekPositionException when it lies past the end of a non-empty list.
        index = items.isEmpty() ? 0 : Math.min(Math.max(startIndex, 0), items.size() - 1);
        positionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        reshuffle();
        if (state != STATE_IDLE) load();
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, true);
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems) { setMediaItems(mediaItems, 0, 0); }

    @Override public void addMediaItems(List<MediaItem> mediaItems) { addMediaItems(items.size(), mediaItems); }

    @Override public void addMediaItems(int at, List<MediaItem> mediaItems) {
        begin();
        boolean wasEmpty = items.isEmpty();
        at = Math.min(Math.max(at, 0), items.size());
        items.addAll(at, mediaItems);
        if (!wasEmpty && at <= index) index += mediaItems.size();
        reshuffle();
        if (wasEmpty && state != STATE_IDLE) load();
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, true);
    }

    @Override public void moveMediaItem(int from, int to) {
        begin();
        // An out-of-range target index throws IndexOutOfBoundsException here, where ExoPlayer
        // clamps the new index to the last place in the list.
        items.add(to, items.remove(from));
        if (from == index) index = to;
        else if (from < index && to >= index) index--;
        else if (from > index && to <= index) index++;
        reshuffle();
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, true);
    }

    @Override public void removeMediaItem(int at) { removeMediaItems(at, at + 1); }

    @Override public void removeMediaItems(int from, int to) {
        begin();
        to = Math.min(to, items.size());
        boolean current = index >= from && index < to;
        items.subList(from, to).clear();
        if (index >= to) index -= to - from;
        else if (current) {
            index = Math.min(from, Math.max(items.size() - 1, 0));
            positionMs = 0;
            if (state != STATE_IDLE) load();
        }
        reshuffle();
        end(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, true);
    }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) return;
        begin();
        boolean moved = mediaItemIndex != index;
        index = mediaItemIndex;
        this.positionMs = Math.max(positionMs, 0);
        if (state == STATE_ENDED || (moved && state != STATE_IDLE)) load();
        else if (state == STATE_READY && durationMs != C.TIME_UNSET) this.positionMs = Math.min(this.positionMs, durationMs);
        end(MEDIA_ITEM_TRANSITION_REASON_SEEK, false);
    }

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override public void seekToDefaultPosition() { seekTo(index, 0); }

    @Override public boolean hasNextMediaItem() { return getNextMediaItemIndex() != C.INDEX_UNSET; }

    @Override public void seekToNextMediaItem() {
        int next = getNextMediaItemIndex();
        if (next != C.INDEX_UNSET) seekTo(next, 0);
    }

    @Override public boolean hasPreviousMediaItem() { return getPreviousMediaItemIndex() != C.INDEX_UNSET; }

    @Override public void seekToPreviousMediaItem() {
        int previous = getPreviousMediaItemIndex();
        if (previous != C.INDEX_UNSET) seekTo(previous, 0);
    }
}

/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Passes every call to another player; listeners see this player as the source of events. */
public class ForwardingPlayer implements Player {
    /**
     * Unlike AndroidX, there is no getWrappedPlayer accessor, so the inner player can only be
     * reached through the forwarding calls.
     */
    private final Player player;
    /**
     * Listeners are matched by identity, so removeListener must get the very object that was
     * passed to addListener; AndroidX matches them by equals.
     */
    private final Map<Listener, Listener> wrapped = new IdentityHashMap<>();

    public ForwardingPlayer(Player player) { this.player = player; }

    @Override public void addListener(Listener listener) {
        // Only onEvents and these five callbacks reach the caller's listener, whereas AndroidX's
        // ForwardingPlayer forwards every Player.Listener callback.
        Listener outer = new Listener() {
            @Override public void onEvents(Player p, Events events) { listener.onEvents(ForwardingPlayer.this, events); }
            @Override public void onMediaItemTransition(MediaItem item, int reason) { listener.onMediaItemTransition(item, reason); }
            @Override public void onTimelineChanged(Timeline timeline, int reason) { listener.onTimelineChanged(timeline, reason); }
            @Override public void onIsPlayingChanged(boolean playing) { listener.onIsPlayingChanged(playing); }
            @Override public void onPlayerError(PlaybackException error) { listener.onPlayerError(error); }
        };
        wrapped.put(listener, outer);
        player.addListener(outer);
    }

    @Override public void removeListener(Listener listener) {
        Listener outer = wrapped.remove(listener);
        if (outer != null) player.removeListener(outer);
    }

    @Override public void release() { player.release(); }
    @Override public void prepare() { player.prepare(); }
    @Override public void play() { player.play(); }
    @Override public void pause() { player.pause(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
    @Override public int getPlaybackState() { return player.getPlaybackState(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public PlaybackParameters getPlaybackParameters() { return player.getPlaybackParameters(); }
    @Override public PlaybackException getPlayerError() { return player.getPlayerError(); }
    @Override public Timeline getCurrentTimeline() { return player.getCurrentTimeline(); }
    @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
    @Override public int getCurrentMediaItemIndex() { return player.getCurrentMediaItemIndex(); }
    @Override public int getNextMediaItemIndex() { return player.getNextMediaItemIndex(); }
    @Override public int getPreviousMediaItemIndex() { return player.getPreviousMediaItemIndex(); }
    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
    @Override public MediaItem getMediaItemAt(int index) { return player.getMediaItemAt(index); }
    @Override public boolean getShuffleModeEnabled() { return player.getShuffleModeEnabled(); }
    @Override public void setShuffleModeEnabled(boolean on) { player.setShuffleModeEnabled(on); }
    @Override public int getRepeatMode() { return player.getRepeatMode(); }
    @Override public void setRepeatMode(int repeatMode) { player.setRepeatMode(repeatMode); }
    @Override public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) { player.setMediaItems(items, startIndex, startPositionMs); }
    @Override public void setMediaItems(List<MediaItem> items) { player.setMediaItems(items); }
    @Override public void addMediaItems(List<MediaItem> items) { player.addMediaItems(items); }
    @Override public void addMediaItems(int index, List<MediaItem> items) { player.addMediaItems(index, items); }
    @Override public void moveMediaItem(int currentIndex, int newIndex) { player.moveMediaItem(currentIndex, newIndex); }
    @Override public void removeMediaItem(int index) { player.removeMediaItem(index); }
    @Override public void removeMediaItems(int fromIndex, int toIndex) { player.removeMediaItems(fromIndex, toIndex); }
    @Override public void seekTo(int index, long positionMs) { player.seekTo(index, positionMs); }
    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
    @Override public void seekToDefaultPosition() { player.seekToDefaultPosition(); }
    @Override public boolean hasNextMediaItem() { return player.hasNextMediaItem(); }
    @Override public void seekToNextMediaItem() { player.seekToNextMediaItem(); }
    @Override public boolean hasPreviousMediaItem() { return player.hasPreviousMediaItem(); }
    @Override public void seekToPreviousMediaItem() { player.seekToPreviousMediaItem(); }
}

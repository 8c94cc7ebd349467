/* Media3 stand-in: a small working replacement for the part of androidx.media3 that the app calls. */
package androidx.media3.common;

import java.util.List;

public interface Player {
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;

    interface Listener {
        default void onEvents(Player player, Events events) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}
    }

    /** What changed in one round of events. */
    final class Events {
        /**
         * Only records whether the timeline changed, where Media3's Player.Events holds a set of
         * event flags that listeners query with contains().
         */
        public final boolean timelineChanged;

        public Events(boolean timelineChanged) { this.timelineChanged = timelineChanged; }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void release();

    void prepare();

    void play();

    void pause();

    boolean isPlaying();

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();

    PlaybackParameters getPlaybackParameters();

    PlaybackException getPlayerError();

    Timeline getCurrentTimeline();

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    int getNextMediaItemIndex();

    int getPreviousMediaItemIndex();

    int getMediaItemCount();

    MediaItem getMediaItemAt(int index);

    boolean getShuffleModeEnabled();

    void setShuffleModeEnabled(boolean shuffleModeEnabled);

    int getRepeatMode();

    void setRepeatMode(int repeatMode);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void setMediaItems(List<MediaItem> mediaItems);

    void addMediaItems(List<MediaItem> mediaItems);

    void addMediaItems(int index, List<MediaItem> mediaItems);

    void moveMediaItem(int currentIndex, int newIndex);

    void removeMediaItem(int index);

    void removeMediaItems(int fromIndex, int toIndex);

    void seekTo(int mediaItemIndex, long positionMs);

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    boolean hasNextMediaItem();

    void seekToNextMediaItem();

    boolean hasPreviousMediaItem();

    void seekToPreviousMediaItem();
}

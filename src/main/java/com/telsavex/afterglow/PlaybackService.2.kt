package com.telsavex.afterglow

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Converts between a Track and Media3's MediaItem. */
fun Track.mediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri("ag://yt/$id")
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri(Uri.parse(art.takeIf { "i.ytimg.com" in it }?.let { "https://i.ytimg.com/vi/$id/hqdefault.jpg" } ?: art))
                .setExtras(Bundle().apply { putLong("duration", duration); putString("art", art) })
                .build(),
        )
        .build()

/**
 * Inverse of mediaItem(). Duration and the original art come from extras, because the artwork URI
 * may have been rewritten to hqdefault. Without extras, duration is 0 and art falls back to
 * Yt.art(mediaId).
 */
fun MediaItem.track(): Track {
    val m = mediaMetadata
    return Track(
        id = mediaId,
        title = m.title?.toString() ?: "Song",
        artist = m.artist?.toString() ?: "",
        duration = m.extras?.getLong("duration") ?: 0L,
        art = m.extras?.getString("art") ?: Yt.art(mediaId),
    )
}

/*
 * Copies the picture and sound tracks of the content at a Uri into an MP4 file without decoding
 * them. An extractor reads each sample and a muxer writes it to the matching output track.
 * Progress goes from 0 to at most 99 while copying and reaches 100 only after the muxer stops. Any
 * exception deletes the partial output and returns a message. The finally block always releases
 * both objects.
 */
package com.telsavex.afterglow

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer

/** Writes a picked video to an MP4 file, copying its picture and sound tracks as they are. */
object Video {

    /** Null when [out] was written; otherwise a sentence for the person. */
    fun convert(c: Context, uri: Uri, out: File, progress: (Float) -> Unit): String? {
        val ex = MediaExtractor()
        // Nullable so that the finally block releases the muxer only if it was created.
        var mux: MediaMuxer? = null
        try {
            ex.setDataSource(c, uri, null)
            // Maps an extractor track index to the muxer track index that addTrack returned.
            val tracks = HashMap<Int, Int>()
            var hasPicture = false
            var durationUs = 0L
            // The also stores the muxer in mux before any addTrack call, so a failure while adding
            // tracks still reaches the release in finally.
            val m = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { mux = it }
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                hasPicture = hasPicture || mime.startsWith("video/")
                // Keeps the longest track duration as the progress total. For example, picture
                // 10,000,000 µs and sound 10,050,000 µs gives 10,050,000.
                if (f.containsKey(MediaFormat.KEY_DURATION)) durationUs = maxOf(durationUs, f.getLong(MediaFormat.KEY_DURATION))
                ex.selectTrack(i)
                tracks[i] = m.addTrack(f)
            }
            if (!hasPicture) return "That file has no video in it."
            m.start()
            progress(0f)
            val buf = ByteBuffer.allocate(4 shl 20)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val n = ex.readSampleData(buf, 0)
                if (n < 0) break
                // Only the sync flag is carried over, as the key-frame flag. The infix and binds
                // tighter than !=, so the test is (flags and SYNC) != 0.
                val flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                info.set(0, n, ex.sampleTime, flags)
                // A sample whose track has no muxer track ends the copy instead of being written.
                m.writeSampleData(tracks[ex.sampleTrackIndex] ?: break, buf, info)
                // Capped at 99, so 100 is only reported after stop. For example, 5,000,000 µs of
                // 10,000,000 µs gives 50. Nothing is reported when no duration was found.
                if (durationUs > 0) progress((ex.sampleTime * 100f / durationUs).coerceIn(0f, 99f))
                ex.advance()
            }
            m.stop()
            progress(100f)
            return null
        } catch (e: Exception) {
            out.delete()
            return "That video could not be converted."
        } finally {
            // The catch keeps a failing muxer release from skipping ex.release or replacing the
            // returned value.
            try { mux?.release() } catch (_: Exception) {}
            ex.release()
        }
    }
}

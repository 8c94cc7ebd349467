package com.telsavex.afterglow

import android.content.Context
import android.net.Uri
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

object Media {
    @Volatile
    var working : String = ""

    @Volatile var failed : Int = 0
    private val waiting = ConcurrentLinkedQueue<String>()
    private val worker = Executors.newSingleThreadExecutor()

    private var cache : SimpleCache? = null
    private var factory : CacheDataSource.Factory? = null

    fun keyOf (uri: Uri) : String =
        if (uri.scheme == "ag") "yt:" + (uri.lastPathSegment ?: "") else uri.toString()

    fun keyOf (id: String) : String = "yt:"+id

    @Synchronized
    fun cache(c : Context) : SimpleCache {
        cache?.let {return it}
        val mb = Prefs.cacheMb(c).coerceAtLeast(100)
        return SimpleCache(
            File(c.cacheDir, "songs"),
            LeastRecentlyUsedCacheEvictor(mb *1048576L),
            StandaloneDatabaseProvider(c)).also { cache = it }
        }

    @Synchronized
    fun dataSource (c: Context) : CacheDataSource.Factory {
        factory?.let {return it}
        val resolving = ResolvingDataSource.Factory(
            Share.wrap(c, OkHttpDataSource.Factory (Net.streamClient).setUserAgent(Net.USER_AGENT))
        ) { spec ->
            if (spec.uri.scheme == "ag") {
                val id = spec.uri.lastPathSegment ?: throw IOException("No song")
                Share.stream(id)?.let { return@Factory spec.withUri(Uri.parse(it)) }
                val url = try {Yt.streamUrl(id)}
                catch (e : Exception) {
                    throw IOException (Api.say(e), e)
                }
                spec.withUri(Uri.parse(url))
            } else {spec}
        }
        val f = CacheDataSource.Factory()
            .setCache(cache(c))
            .setUpstreamDataSourceFactory(resolving)
            .setCacheKeyFactory{ spec -> spec.key ?: keyOf(spec.uri) }
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        factory = f
        return f
    }

    // True once the whole song is in the cache
    fun isSaved(c : Context, id : String) : Boolean =
        try {
            val songs = cache(c)
            val key = keyOf(id)
            val length = ContentMetadata.getContentLength(songs.getContentMetadata(key))
            length > 0 && songs.isCached(key, 0L, length)
        } catch (e : Exception) {false}

    fun forget(c : Context, ids: List<String>) {
        val songs = cache(c)
        for (id in ids) try{songs.removeResource(keyOf(id))} catch (e : Exception) {}
    }

    fun usedMb(c : Context) : Long = try {cache(c).cacheSpace / 1048576L} catch (e: Exception) {
        0L
    }

    fun clear(c : Context) {
        val songs = cache(c)
        for (key in songs.keys.toList()) try { songs.removeResource(key)} catch (e: Exception) {}
    }

    // queue + worker
    fun save (c: Context, ids: List<String>) {
        val ctx = c.applicationContext
        for (id in ids ) if (id !in waiting && id !=working && !isSaved(ctx, id)) waiting.add(id)
        worker.execute{drain(ctx)}
    }

    private fun drain(c : Context) {
        while (true) {
            val id = waiting.poll() ?: return
            if (isSaved(c, id)) continue
            working = id
            try {
                val spec = DataSpec.Builder().setUri("ag://yt/"+id).setKey(keyOf(id)).build()
                CacheWriter(dataSource(c).createDataSource(), spec, null, null).cache()
            } catch (e : Exception) {
                failed++
                Yt.forget(id)
            } finally {working = ""}

        }
    }

    fun status (c : Context, ids: List<String>) : JSONObject {
        val saved = JSONArray()
        for (id in ids) if (isSaved(c, id)) saved.put(id)
        return JSONObject()
            .put("saved", saved)
            .put("waiting", waiting.size + if (working.isNotEmpty()) 1 else 0)
            .put("working", working)
            .put("usedMb", usedMb(c))
            .put("limitMb", Prefs.cacheMb(c))
    }
}

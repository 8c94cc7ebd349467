package com.telsavex.afterglow

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

object Net {
    // Browser user agent for media and cover requests
    const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0"

    // small api call
    val client : OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    val streamClient: OkHttpClient by lazy {
        client.newBuilder()
            .addInterceptor(VideoPlaybackInterceptor())
            .build()
    }

    @Throws(IOException::class)
    fun get(url: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val request = Request.Builder().url(url)
            .header("User-Agent", "Afterglow-Android/1.7 (https://app.example)")
        for ((name, value) in headers) request.header(name, value)
        client.newCall(request.build()).execute().use { response ->
            return response.code to (response.body?.string() ?: "")
        }
    }
}

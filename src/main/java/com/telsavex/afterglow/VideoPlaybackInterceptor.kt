package com.telsavex.afterglow

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The stream host serves /videoplayback only to requests that come from YouTube's own player,
 * so those requests carry its origin and referrer.
 */
class VideoPlaybackInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!request.url.encodedPath.endsWith("/videoplayback")) return chain.proceed(request)
        return chain.proceed(request.newBuilder()
            .header("Origin", "https://www.youtube.com")
            .header("Referer", "https://www.youtube.com/")
            .build())
    }
}

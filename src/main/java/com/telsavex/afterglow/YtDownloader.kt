/*
 * Adapts the NewPipe extractor's Downloader to OkHttp: each extractor Request is rebuilt as an
 * OkHttp request, sent on Net.client, and the reply is copied into an extractor Response, with
 * HTTP 429 raised as a ReCaptchaException.
 */
package com.telsavex.afterglow

import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/** Runs NewPipe extractor requests through the app's shared OkHttp client. */
class YtDownloader : Downloader() {
    @Throws(IOException::class, ReCaptchaException::class)
    override fun execute(request: Request): Response {
        // No payload gives a null body, which OkHttp requires for GET.
        val body = request.dataToSend()?.toRequestBody()
        val b = okhttp3.Request.Builder()
            .method(request.httpMethod(), body)
            .url(request.url())
            // Desktop browser user agent; request headers below may replace it.
            .header("User-Agent", Net.USER_AGENT)
        for ((name, values) in request.headers()) {
            // Removing first lets an extractor header replace the default User-Agent rather than
            // add a second value.
            b.removeHeader(name)
            for (v in values) b.addHeader(name, v)
        }
        // use closes the response only after the body string has been read into the Response.
        Net.client.newCall(b.build()).execute().use { resp ->
            if (resp.code == 429) throw ReCaptchaException("reCaptcha Challenge requested", request.url())
            return Response(
                resp.code, resp.message, resp.headers.toMultimap(),
                resp.body?.string(), resp.request.url.toString()
            )
        }
    }
}

package com.altero.pugpigbolt.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NewDownloader(private val client: OkHttpClient) {

    /** Completes once, with the response (the caller closes it) or the error. */
    fun download(
        url: HttpUrl,
        cachePolicy: CachePolicy = CachePolicy.DEFAULT,
        timeout: Timeout? = null,
        onCompletion: (Response?, IOException?) -> Unit
    ) {
        val request = Request.Builder().url(url)
        cachePolicy.cacheControl?.let { request.cacheControl(it) }
        val call = client.newCall(request.build())
        timeout?.let { call.timeout().timeout(it.seconds, TimeUnit.SECONDS) }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onCompletion(null, e)

            override fun onResponse(call: Call, response: Response) {
                // An answer from the cache is fetched again and read in full, which refreshes the cache.
                if (cachePolicy == CachePolicy.STALE_WHILE_REVALIDATE && response.networkResponse == null) {
                    download(url) { fresh, _ -> fresh?.use { it.body?.bytes() } }
                }
                onCompletion(response, null)
            }
        })
    }
}

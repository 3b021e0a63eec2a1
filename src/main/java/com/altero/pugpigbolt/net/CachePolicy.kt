package com.altero.pugpigbolt.net

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl

enum class CachePolicy(val cacheControl: CacheControl?) {
    /** As the server's headers say. */
    DEFAULT(null),

    /** From the cache even when stale; NewDownloader then fetches again. */
    STALE_WHILE_REVALIDATE(CacheControl.Builder().maxStale(Int.MAX_VALUE, TimeUnit.SECONDS).build())
}

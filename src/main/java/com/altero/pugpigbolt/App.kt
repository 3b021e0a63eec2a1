/*
 * Sets up process-wide objects at startup: an OkHttp client with a disk cache, the CatalogFeed
 * built from the catalog_feed_url manifest metadata, and the settings preferences. The companion
 * hands them out through static getters. catalogFeed and settings are lateinit, so code on other
 * threads calls awaitReady first, which blocks until onCreate has finished.
 */
package com.altero.pugpigbolt

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import com.altero.pugpigbolt.domain.CatalogFeed
import com.altero.pugpigbolt.net.NewDownloader
import java.net.URL
import java.util.concurrent.CountDownLatch
import okhttp3.Cache
import okhttp3.OkHttpClient

class App : Application() {

    class Logger {
        fun d(format: String, vararg args: Any?) = Log.d("App", String.format(format, *args))
        fun w(format: String, vararg args: Any?) = Log.w("App", String.format(format, *args))
    }

    override fun onCreate() {
        super.onCreate()
        // 10L * 1024 * 1024 is 10,485,760 bytes, the most kept in cacheDir.
        val client = OkHttpClient.Builder().cache(Cache(cacheDir, 10L * 1024 * 1024)).build()
        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        catalogFeed = CatalogFeed(URL(metaData.getString("catalog_feed_url")), NewDownloader(client))
        settings = getSharedPreferences("settings", MODE_PRIVATE)
        // Counted down last, so anything waiting on the latch sees both fields already set.
        ready.countDown()
    }

    companion object {
        private val ready = CountDownLatch(1)
        private val log = Logger()
        private val auth = Auth()
        private lateinit var catalogFeed: CatalogFeed
        private lateinit var settings: SharedPreferences

        @JvmStatic fun awaitReady() = ready.await()
        @JvmStatic fun getLog() = log
        @JvmStatic fun getAuth() = auth
        @JvmStatic fun getCatalogFeed() = catalogFeed
        @JvmStatic fun getSettings() = settings
    }
}

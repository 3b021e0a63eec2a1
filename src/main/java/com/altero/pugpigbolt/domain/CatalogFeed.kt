/*
 * Downloads a catalog feed as JSON, parses it into feed references and publishes the outcome as a
 * FeedResult through both LiveData and a plain field. Construction starts a stale-while-revalidate
 * download, and update() downloads again; both send responses through handleUpdate, which ignores
 * 304 responses and bodies whose hash matches the last parse. Every state change is posted to the
 * main looper, which orders the LiveData value, the synchronous field and the user sync. Lookups
 * attach a forever observer on the main thread that detaches once a matching success arrives, and
 * suspend variants wrap those callbacks.
 */
package com.altero.pugpigbolt.domain

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigaudio.util.RunnableWith
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.net.Timeout
import com.altero.pugpigbolt.util.JSONUtils
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response

class CatalogFeed(
    val feedUrl: HttpUrl,
    private val downloader: NewDownloader
) {

    /**
     * Throws if the URL cannot be converted, because of the non-null assertion.
     */
    constructor(feedUrl: URL, downloader: NewDownloader) :
            this(feedUrl.toHttpUrlOrNull()!!, downloader)

    private val _state = MutableLiveData<FeedResult>()
    val state: LiveData<FeedResult>
        get() = _state

    /**
     * Mirrors the LiveData value for callers that cannot observe it, and is written only inside
     * setState's posted block.
     */
    var synchronousState: FeedResult = FeedFailure("com.altero.pugpigbolt.domain.FeedResult.LOADING")

    /**
     * Holds the hash code of the last body that was parsed, and stays zero until the first one.
     */
    private var responseHash: Int = 0
    init {
        // Posts a loading failure at once, so observers have a value before the download finishes.
        setState(FeedFailure("com.altero.pugpigbolt.domain.FeedResult.LOADING"))
        downloader.download(
            url = feedUrl,
            cachePolicy = CachePolicy.STALE_WHILE_REVALIDATE,
            timeout = Timeout(2L),
            onCompletion = { response, error ->
                App.awaitReady()
                when {
                    // A response takes priority over an error, and an error without a message
                    // gives a failure with an empty message.
                    response != null -> handleUpdate(response)
                    else -> setState(FeedFailure(error?.localizedMessage ?: ""))
                }
            }
        )
    }

    fun update() {
        // Uses the downloader's default policy, and a failure here is only logged, so the last
        // published state stays in place.
        downloader.download(feedUrl, onCompletion = { response, error ->
            when {
                response != null -> handleUpdate(response)
                error != null -> App.getLog().w("CatalogFeed: Failed to update %s", error.localizedMessage)
            }
        })
    }

    private fun handleUpdate(response: Response) {
        when {
            // A 304 response keeps the current state as it is, while other unsuccessful codes
            // publish NO_TIMELINES.
            response.code == HttpURLConnection.HTTP_NOT_MODIFIED -> { response.close(); return }
            !response.isSuccessful -> {
                setState(FeedFailure("com.altero.pugpigbolt.domain.FeedResult.NO_TIMELINES"))
                response.close(); return
            }
        }
        val responseString = response.body?.string()
        // The whole body is read into a string before the response is closed.
        response.close()
        // Unchanged content since the last successful parse: nothing to do
        if (synchronousState is FeedSuccess && responseString?.hashCode() == responseHash) {
            return
        }
        // The result stays NO_TIMELINES for a null body, for a null or empty feed list, and for a
        // parse that yields nothing.
        var feedResult: FeedResult = FeedFailure("com.altero.pugpigbolt.domain.FeedResult.NO_TIMELINES")
        responseString?.let {
            responseHash = it.hashCode()
            // Uses the final request's URL as the base URL that feedsFromJSON receives.
            val baseUrl = URLUtils.URLWithString(response.request.url.toString())
            val feeds = FeedReference.feedsFromJSON(baseUrl, JSONUtils.parse(it))
            if (feeds != null && feeds.isNotEmpty()) {
                feedResult = FeedSuccess(feeds)
            }
        }
        setState(feedResult)
    }

    private fun setState(state: FeedResult) {
        // Posting lets download threads set the LiveData value, and updates apply in the order
        // they were posted.
        Handler(Looper.getMainLooper()).post {
            synchronousState = state
            _state.value = state
            // Runs for every state, including loading and failure states.
            syncUserWithFeeds()
            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

    fun syncUserWithFeeds() {
        App.getAuth().storeRefreshProducts()
        FeedReference.refreshSettingsFeedOrder()
    }

    fun getFeedByFeedId(feedId: String?, onCompletion: RunnableWith<FeedReference?>) {
        // A null id completes immediately with null.
        feedId ?: run { onCompletion.run(null); return }
        val observer = object : Observer<FeedResult> {
            override fun onChanged(newResult: FeedResult?) {
                val feed = newResult?.filteredById(feedId)?.fold(
                    onSuccess = { feeds -> feeds.find { it.uuid == feedId } },
                    onFailure = { null }
                )
                // A failure or a result without a matching uuid leaves the observer attached until
                // a later state matches.
                feed ?: return
                state.removeObserver(this)
                onCompletion.run(feed)
            }
        }
        // observeForever must be called on the main thread, and it delivers any current value
        // straight away.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer)
            }
        } else state.observeForever(observer)
    }

    /**
     * Suspends until the callback fires, which for an id that never appears means it waits
     * indefinitely.
     */
    suspend fun getFeedByFeedId(feedId: String?): FeedReference? = suspendCoroutine { continuation ->
        getFeedByFeedId(feedId, object : RunnableWith<FeedReference?> {
            override fun run(item: FeedReference?) {
                continuation.resume(item)
            }
        })
    }

    fun getFeedByFeedIdSynchronously(feedId: String): FeedReference {
        // Never returns null, and falls back to a loading placeholder when nothing is loaded or no
        // feed matches.
        return synchronousState.filteredById(feedId).fold(
            onSuccess = { feeds -> feeds.firstOrNull() ?: BaseCatalogEntry.makeLoadingFeedReference() },
            onFailure = { BaseCatalogEntry.makeLoadingFeedReference() },
        )
    }

    private fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?, onCompletion: RunnableWith<List<FeedReference>?>) {
        // A null group completes immediately with an empty list, unlike a null id, which yields
        // null.
        groupName ?: run { onCompletion.run(emptyList()); return }
        val observer = object : Observer<FeedResult> {
            override fun onChanged(newResult: FeedResult?) {
                val feeds = newResult?.filteredByGroup(groupName)?.fold(
                    onSuccess = { feeds -> feeds },
                    onFailure = { null }
                )
                // A failed result keeps the observer waiting for a later success.
                feeds ?: return
                state.removeObserver(this)
                onCompletion.run(feeds)
            }
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer)
            }
        } else state.observeForever(observer)
    }

    /**
     * Resumes with whatever list the callback version delivers.
     */
    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference>? = suspendCoroutine { continuation ->
        getFilteredAuthorisedOrderedFeedsForGroup(groupName, object : RunnableWith<List<FeedReference>?> {
            override fun run(feeds: List<FeedReference>?) {
                continuation.resume(feeds)
            }
        })
    }
}

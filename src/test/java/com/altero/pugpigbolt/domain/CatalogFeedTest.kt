/*
 * Robolectric tests of the app's shared CatalogFeed against a MockWebServer on port 8089. The
 * server serves queued responses first and a three-feed catalog otherwise. Loading is
 * asynchronous, so assertions go through polling helpers: await drains the main looper and retries
 * a getter, call runs a suspend lookup to completion, and loaded waits for a successful state.
 */
package com.altero.pugpigbolt.domain

import android.os.Looper
import com.altero.pugpigaudio.util.RunnableWith
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.SyntheticBackports
import java.net.URL
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.*
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CatalogFeedTest {
    companion object {
        /**
         * Each queued response is served once, in order; an empty queue falls back to the default
         * catalog.
         */
        val queue = ConcurrentLinkedQueue<MockResponse>()

        @BeforeClass @JvmStatic
        fun start() = MockWebServer().run {
            dispatcher = object : Dispatcher() {
                // In the default catalog a has a relative url, b an absolute one and c a root
                // path; group g holds a and c.
                override fun dispatch(request: RecordedRequest) = queue.poll() ?: MockResponse().setBody(
                    """{"feeds":[{"uuid":"a","group":"g","url":"a"},{"uuid":"b","url":"http://h/b"},{"uuid":"c","group":"g","url":"/c"}]}""")
            }
            start(8089)
        }
    }

    val feed = App.getCatalogFeed()

    fun <T> await(value: () -> T?): T {
        // 100 tries spaced 50 ms apart give about five seconds before failing.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        // No dispatcher is given; the continuation only records the Result, which await then polls
        // for.
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        return await { result }.getOrThrow()
    }

    fun loaded() = await { feed.synchronousState as? FeedSuccess }.feeds

    fun logged(prefix: String) = ShadowLog.getLogsForTag("App").any { it.msg.startsWith(prefix) }

    @Test
    fun startLoadsCatalog() {
        assertEquals(listOf("http://localhost:8089/a", "http://h/b", "http://localhost:8089/c"), loaded().map { "${it.url}" })
        // Nothing listens on port 1, so loading fails with a connection error message.
        val nobody = CatalogFeed(URL("http://localhost:1/"), NewDownloader(OkHttpClient()))
        await { (nobody.synchronousState as FeedFailure).message.takeIf { "connect" in it } }
    }

    @Test
    fun updateReplacesOrKeepsState() {
        val b = "[FeedReference(uuid=b"
        loaded()
        // Each response is paired with text the state must then show: a feed lacking url gives
        // NO_TIMELINES, 304 and a broken status line keep b first, and 500 gives NO_TIMELINES.
        for ((response, expected) in listOf(
            MockResponse().setBody("""{"feeds":[{"uuid":"b"}]}""") to "NO_TIMELINES",
            MockResponse().setBody("""{"feeds":[{"uuid":"b","url":"b"}]}""") to b,
            MockResponse().setResponseCode(304) to b,
            MockResponse().setStatus("nope") to b,
            MockResponse().setResponseCode(500) to "NO_TIMELINES")) {
            queue.add(response)
            feed.update()
            // Waits until the server has taken the response, then sleeps so the feed can apply it.
            await { queue.isEmpty().takeIf { it } }
            Thread.sleep(200)
            await { "${feed.synchronousState}".takeIf { expected in it } }
        }
        assertTrue(logged("CatalogFeed: Failed to update"))
    }

    @Test
    fun getFeedByFeedIdDeliversWhenThere() {
        var delivered: FeedReference? = null
        feed.getFeedByFeedId("b", object : RunnableWith<FeedReference?> {
            override fun run(item: FeedReference?) { delivered = item }
        })
        assertEquals("b", await { delivered }.uuid)
        assertEquals("c", call { feed.getFeedByFeedId("c") }?.uuid)
        assertNull(call { feed.getFeedByFeedId(null) })
    }

    @Test
    fun getFeedByFeedIdSynchronouslyGivesPlaceholder() {
        // Before loading finishes, the lookup gives the placeholder with an empty uuid.
        assertEquals("", feed.getFeedByFeedIdSynchronously("a").uuid)
        loaded()
        assertEquals("a", feed.getFeedByFeedIdSynchronously("a").uuid)
        assertNull(feed.getFeedByFeedIdSynchronously("z").url)
    }

    @Test
    fun groupsKeepCatalogOrder() {
        assertEquals(listOf("a", "c"), call { feed.getFilteredAuthorisedOrderedFeedsForGroup("g") }?.map { it.uuid })
        assertEquals(emptyList<FeedReference>(), call { feed.getFilteredAuthorisedOrderedFeedsForGroup(null) })
    }

    @Test
    fun syncWritesFeedOrderAndAsksStore() {
        loaded()
        assertEquals("a,b,c", App.getSettings().getString("feed_order", null))
        assertTrue(logged("Auth:"))
    }

    @Test
    fun syntheticBackportsCountUnits() {
        // 😀 lies outside the Basic Multilingual Plane, so it is two UTF-16 chars but one code
        // point: 3 chars and 2 code points.
        assertEquals(3L, SyntheticBackports.chars("a😀").count())
        assertEquals(2L, SyntheticBackports.codePoints("a😀").count())
        assertEquals(Instant.EPOCH, SyntheticBackports.fileTimeFrom(Instant.EPOCH).toInstant())
    }
}

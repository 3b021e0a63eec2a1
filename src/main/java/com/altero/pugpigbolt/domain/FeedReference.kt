/*
 * A catalog feed entry with an optional group and URL, plus parsing of catalog JSON and saving the
 * catalog order to settings. refreshSettingsFeedOrder does nothing unless the CatalogFeed
 * currently holds a success.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

class FeedReference(uuid: String, val group: String?, val url: URL?) : BaseCatalogEntry(uuid) {

    override fun toString() = "FeedReference(uuid=$uuid, group=$group, url=$url)"

    companion object {
        /** Null where json is not a catalog, as README.md gives it. */
        fun feedsFromJSON(baseUrl: URL?, json: Any?): List<FeedReference>? {
            val feeds = (json as? JSONObject)?.optJSONArray("feeds") ?: return null
            return (0 until feeds.length()).map { i ->
                val feed = feeds.optJSONObject(i) ?: return null
                val url = try {
                    URL(baseUrl, feed.optString("url", null) ?: return null)
                } catch (e: MalformedURLException) {
                    return null
                }
                FeedReference(feed.optString("uuid", null) ?: return null, feed.optString("group", null), url)
            }
        }

        fun refreshSettingsFeedOrder() {
            val result = App.getCatalogFeed().synchronousState as? FeedSuccess ?: return
            App.getSettings().edit().putString("feed_order", result.feeds.joinToString(",") { it.uuid }).apply()
        }
    }
}

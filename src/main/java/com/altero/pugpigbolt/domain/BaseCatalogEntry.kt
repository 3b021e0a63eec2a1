/*
 * Base of uuid-keyed catalog entries, with an empty placeholder FeedReference.
 */
package com.altero.pugpigbolt.domain

open class BaseCatalogEntry(val uuid: String) {
    companion object {
        fun makeLoadingFeedReference() = FeedReference("", null, null)
    }
}

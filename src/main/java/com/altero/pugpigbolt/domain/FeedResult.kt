/*
 * The outcome of a catalog load, either feeds or an error message. Filtering keeps the matching
 * feeds in order on success, and on failure gives a failed Result whose Exception carries the
 * message.
 */
package com.altero.pugpigbolt.domain

sealed class FeedResult {
    fun filteredById(feedId: String) = filtered { it.uuid == feedId }

    fun filteredByGroup(groupName: String) = filtered { it.group == groupName }

    private fun filtered(predicate: (FeedReference) -> Boolean): Result<List<FeedReference>> = when (this) {
        is FeedSuccess -> Result.success(feeds.filter(predicate))
        is FeedFailure -> Result.failure(Exception(message))
    }
}

data class FeedSuccess(val feeds: List<FeedReference>) : FeedResult()

data class FeedFailure(val message: String) : FeedResult()

/*
 * Parses a string into a URL, giving null instead of throwing when it is malformed.
 */
package com.altero.pugpig.util

import java.net.MalformedURLException
import java.net.URL

object URLUtils {
    fun URLWithString(string: String): URL? = try {
        URL(string)
    } catch (e: MalformedURLException) {
        null
    }
}

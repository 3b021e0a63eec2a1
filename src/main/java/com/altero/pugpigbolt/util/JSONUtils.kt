/*
 * Parses text into a JSON value, giving null when the text is not valid JSON.
 */
package com.altero.pugpigbolt.util

import org.json.JSONException
import org.json.JSONTokener

object JSONUtils {
    fun parse(text: String): Any? = try {
        JSONTokener(text).nextValue()
    } catch (e: JSONException) {
        null
    }
}

/*
 * Exposes three JDK calls as static methods, each passing its argument straight to the library.
 */
package com.altero.pugpigbolt.util

import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.stream.IntStream

object SyntheticBackports {
    @JvmStatic
    fun chars(sequence: CharSequence): IntStream = sequence.chars()

    @JvmStatic
    fun fileTimeFrom(instant: Instant): FileTime = FileTime.from(instant)

    /**
     * Unlike chars, surrogate pairs come out as one value each.
     */
    @JvmStatic
    fun codePoints(sequence: CharSequence): IntStream = sequence.codePoints()
}

/*
 * A callback that receives one item of type T through run.
 */
package com.altero.pugpigaudio.util

interface RunnableWith<T> {
    fun run(item: T)
}

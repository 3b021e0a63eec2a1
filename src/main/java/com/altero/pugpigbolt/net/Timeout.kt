package com.altero.pugpigbolt.net

/** The whole call's timeout, in seconds. */
class Timeout(val seconds: Long)

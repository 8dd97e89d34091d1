package com.zalmerex

/**
 * Stand-in for the absent native engine: a width and height in pixels.
 */
data class Size(val width: Int, val height: Int)

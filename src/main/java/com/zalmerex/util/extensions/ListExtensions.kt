/*
 * Returns the element after a given one, wrapping to the start; next throws when it is absent.
 */
package com.zalmerex.util.extensions

fun <T> List<T>.nextOrNull(current: T): T? {
    if (this.isEmpty()) return null
    val index = this.indexOf(current)
    if (index == -1) return null
    // With size 3 and index 2, (2 + 1) % 3 gives 0.
    return this[(index + 1) % this.size]
}

fun <T> List<T>.next(current: T): T = this.nextOrNull(current)
    ?: throw IllegalArgumentException("Can't find $current in $this")

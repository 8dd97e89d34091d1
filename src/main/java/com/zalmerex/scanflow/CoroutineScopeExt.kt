package com.zalmerex.scanflow

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

private val DEFAULT_SHOW_AFTER = 300.milliseconds
private val DEFAULT_MINIMUM_VISIBILITY = 500.milliseconds

/**
 * Runs [block] in a coroutine launched from this [CoroutineScope] and toggles [setLoading]
 * around it to avoid flickering a loader for short operations.
 *
 * Behavior:
 * - Starts work immediately. If the work completes within [showAfter], returns its result without ever
 *   toggling the loader (prevents flicker for very fast operations).
 * - If work runs longer than [showAfter], displays the loader and enforces that it stays visible for at
 *   least [minVisible]. The loader will be hidden after both the work completes and the minimum
 *   visibility time has elapsed.
 * - If [block] throws after the loader has been displayed, the loader is hidden after honoring
 * [minVisible] and the exception is rethrown.
 *
 * Type parameters:
 * - [T]: The result type returned by [block].
 *
 * Parameters:
 * - [showAfter] (default: 300ms): Delay after which the loader should be shown. If the work finishes
 *   before this elapses, the loader is never shown.
 * - [minVisible] (default: 500ms): Minimum duration that the loader must remain visible once shown.
 * - [setLoading]: Called with `true` when the loader becomes visible and again with `false` when it is
 *   about to be hidden.
 * - [now] (default: elapsed realtime in ms): Time source used to measure elapsed time for the
 * [minVisible] enforcement.
 * - [block]: The suspendable work to execute.
 * @return The value produced by [block].
 */
suspend fun <T> CoroutineScope.launchWithLoaderGate(
    showAfter: Duration = DEFAULT_SHOW_AFTER,
    minVisible: Duration = DEFAULT_MINIMUM_VISIBILITY,
    setLoading: (Boolean) -> Unit,
    now: () -> Duration = { SystemClock.elapsedRealtime().milliseconds },
    block: suspend () -> T
): T {
    // async starts the work at once, so the timeout below only bounds the wait and the work keeps
    // running after it expires.
    val work = async { block() }
    // A result within showAfter returns here without ever touching the loader.
    withTimeoutOrNull(showAfter) { work.join() }?.let { return work.await() }
    // Measured right before showing so minVisible counts from the moment the loader appears.
    val start = now()
    setLoading(true)

    try {
        return work.await()
    } finally {
        // Runs on success and on exception, so a shown loader is always hidden.
        val elapsed = now() - start
        val remaining = minVisible - elapsed
        // Example: with minVisible 500ms and work done 200ms after showing, this waits 300ms. If
        // work ran past 500ms, it is coerced to zero and does not wait.
        delay(remaining.coerceAtLeast(Duration.ZERO))
        setLoading(false)
    }
}

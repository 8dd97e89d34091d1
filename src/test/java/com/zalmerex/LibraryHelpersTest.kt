/*
 * Unit-tests the library's public helpers under Robolectric. They cover error wrapping into
 * ScanFlowError codes, PromiseResult JSON output, the list next helpers, the single-task
 * dispatcher, the loader gate around slow work, and DefaultLogger's Android log levels. Each test
 * builds its own inputs and checks the results directly. The loader test runs on the coroutine
 * test scheduler, where virtual time replaces real waiting.
 */
package com.zalmerex

import android.util.Log
import com.zalmerex.core.DefaultLogger
import com.zalmerex.core.LicenseException
import com.zalmerex.core.Logger
import com.zalmerex.scanflow.PromiseResult
import com.zalmerex.scanflow.ScanFlowError
import com.zalmerex.scanflow.ScanFlowErrorCode
import com.zalmerex.scanflow.launchWithLoaderGate
import com.zalmerex.util.extensions.next
import com.zalmerex.util.extensions.nextOrNull
import com.zalmerex.util.threads.SingleExecutorDispatcher
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The library's public helpers. */
@RunWith(RobolectricTestRunner::class)
class LibraryHelpersTest {

    @Test
    fun errorsAreWrappedByKindWithTheirCodes() {
        val error = ScanFlowError.cancellation()
        // Wrapping a ScanFlowError returns the same instance.
        assertSame(error, ScanFlowError.byWrapping(error))
        assertNull(error.recoveryMessage)
        // Each cause is paired with its expected code. The no-space message maps to STORAGE_SPACE,
        // a missing file and an illegal argument map to CONFIGURATION, and the broken pipe
        // IOException maps to INTERNAL.
        val cases = listOf(
            LicenseException("expired") to ScanFlowErrorCode.LICENSING,
            IOException("write failed: ENOSPC (No space left on device)") to ScanFlowErrorCode.STORAGE_SPACE,
            FileNotFoundException("page.jpg") to ScanFlowErrorCode.CONFIGURATION,
            IllegalArgumentException("bad page") to ScanFlowErrorCode.CONFIGURATION,
            IOException("broken pipe") to ScanFlowErrorCode.INTERNAL,
        )
        for ((cause, code) in cases) {
            val wrapped = ScanFlowError.byWrapping(cause)
            assertEquals(code, wrapped.code)
            // The wrapper keeps both the cause's message and the cause itself.
            assertEquals(cause.message, wrapped.message)
            assertSame(cause, wrapped.underlyingError)
        }
        val unnamed = ScanFlowError.byWrapping(RuntimeException())
        // A cause with no message gets the internal code and a default message.
        assertEquals("internal_error" to "Internal error", unnamed.code.stringCode to unnamed.message)
        assertEquals("Verify that the license key is valid and unexpired.", ScanFlowError.byWrapping(LicenseException("x")).recoveryMessage)
    }

    @Test
    fun promiseResultsSerializeToJson() {
        // resolve with no data gives null JSON rather than an empty object.
        assertEquals("""{"pages":2}""", PromiseResult.resolve(hashMapOf("pages" to 2)).resultAsJSON())
        assertNull(PromiseResult.resolve().resultAsJSON())
        val rejected = PromiseResult.reject("licensing_error", null)
        // A null message becomes empty strings for message, recovery message and underlying error,
        // and a reject has no result JSON.
        assertEquals(
            mapOf("code" to "licensing_error", "message" to "", "recovery_message" to "", "underlying_error" to ""),
            com.google.gson.Gson().fromJson(rejected.errorAsJSON(), Map::class.java)
        )
        assertNull(rejected.resultAsJSON())
    }

    @Test
    fun nextWrapsAroundAndRejectsAMissingElement() {
        val modes = listOf("auto", "on", "off")
        // next returns the element after the given one and wraps around: after off, the last
        // element, comes auto, the first.
        assertEquals("on", modes.next("auto"))
        assertEquals("auto", modes.next("off"))
        assertNull(modes.nextOrNull("torch"))
        assertNull(emptyList<String>().nextOrNull("auto"))
        // nextOrNull gives null for a missing element or an empty list, where next throws instead.
        assertThrows(IllegalArgumentException::class.java) { modes.next("torch") }
    }

    @Test
    fun dispatcherRunsOnlyTheNewestPendingTask() {
        val ran = Collections.synchronizedList(mutableListOf<Result<Int>>())
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val done = CountDownLatch(2)
        // The first task signals started and then blocks on release, so tasks 2 and 3 are queued
        // while it runs. The newer task 3 replaces task 2, which never runs.
        SingleExecutorDispatcher<Int>().use { dispatcher ->
            dispatcher.submitNow({ started.countDown(); release.await(); 1 }) { ran += it; done.countDown() }
            started.await()
            dispatcher.submitNow({ 2 }) { ran += it; done.countDown() }
            dispatcher.submitNow({ error("failed") }) { ran += it; done.countDown() }
            release.countDown()
            // Two callbacks are expected, from tasks 1 and 3. awaitIdle then waits for the
            // executor to settle before use closes it.
            done.await(1, TimeUnit.SECONDS)
            dispatcher.awaitIdle()
        }
        assertEquals(1, ran[0].getOrThrow())
        // The failing task's exception arrives as a failed Result, not as a thrown exception.
        assertEquals("failed", ran[1].exceptionOrNull()?.message)
        assertEquals(2, ran.size)
    }

    @Test
    fun loaderShowsOnlyForSlowWorkAndStaysForItsMinimum() = runTest {
        val loading = mutableListOf<Pair<Boolean, Long>>()
        val now = { testScheduler.currentTime.milliseconds }
        val setLoading = { shown: Boolean -> loading += shown to testScheduler.currentTime }

        // Virtual time starts at 0, and this work ends at 100 ms, before the default show delay,
        // so setLoading is never called.
        assertEquals(1, launchWithLoaderGate(setLoading = setLoading, now = now) { delay(100); 1 })
        assertEquals(emptyList<Pair<Boolean, Long>>(), loading)

        assertEquals(2, launchWithLoaderGate(setLoading = setLoading, now = now) { delay(400); 2 })
        // Shown at 300 ms after the start (100 ms), kept 500 ms although the work ended at 500.
        assertEquals(listOf(true to 400L, false to 900L), loading)

        loading.clear()
        // runBlocking runs in real time. With showAfter at 10 ms and minVisible at 0, the loader
        // shows before the 50 ms work fails, and the error is rethrown to the caller.
        assertThrows(IllegalStateException::class.java) {
            kotlinx.coroutines.runBlocking {
                launchWithLoaderGate(showAfter = 10.milliseconds, minVisible = 0.milliseconds, setLoading = { loading += it to 0L }) {
                    delay(50); error("failed")
                }
            }
        }
        // The loader is hidden again even when the work throws.
        assertEquals(listOf(true to 0L, false to 0L), loading)
    }

    @Test
    fun defaultLoggerWritesEachSeverityAtItsLevel() {
        ShadowLog.clear()
        val logger = DefaultLogger()
        // Logs one message per severity, named after it, in enum order.
        Logger.Severity.values().forEach { logger.log(it.name, it) }
        // The five severities map in order to VERBOSE, DEBUG, INFO, WARN and ERROR under the tag
        // ZalmeRex.
        assertEquals(
            listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR),
            ShadowLog.getLogsForTag("ZalmeRex").map { it.type }
        )
    }
}

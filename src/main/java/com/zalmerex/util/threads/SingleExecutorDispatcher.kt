/*
 * Runs submitted callables on one worker thread while keeping at most one waiting task, because
 * each submission or drain discards whatever is still queued; awaitIdle blocks until the running
 * task finishes.
 */
package com.zalmerex.util.threads

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.Callable
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Single-worker executor that always overwrites the pending task with the latest submission.
 */
class SingleExecutorDispatcher<T> : AutoCloseable {
    private val queue = ArrayBlockingQueue<Runnable>(1)
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        queue
    )

    fun submitNow(task: Callable<T>, onResult: (Result<T>) -> Unit) {
        // Dropping the queued task frees the single slot; with the worker busy, a full queue would
        // reject the submission.
        queue.clear()
        executor.submit {
            val result = runCatching { task.call() }
            onResult(result)
        }
    }

    fun awaitIdle() {
        queue.clear()
        // The empty task queues behind the running one, so get returns once that finishes.
        val sentinel = executor.submit { }
        try {
            sentinel.get()
        } catch (ie: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (ee: ExecutionException) {
            throw RuntimeException("Failed to drain border detection tasks", ee)
        }
    }

    override fun close() {
        executor.shutdown()
    }
}

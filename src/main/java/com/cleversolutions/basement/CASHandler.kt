/*
 * main and post queue work without waiting: main on the main looper, post on one daemon worker
 * thread. awaitMain blocks its caller until the main thread answers. The worker runs tasks one at
 * a time in post order, so a marker task posted later shows that earlier tasks are done.
 */
package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The core's threads: the main thread, and one worker thread that keeps the core's state. */
object CASHandler {
    /**
     * Lazy, so the Handler binds to the main looper on first use.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "CASHandler").apply { isDaemon = true } }

    fun main(delayMillis: Long, action: () -> Unit) {
        mainHandler.postDelayed(action, delayMillis)
    }

    fun post(action: () -> Unit) {
        worker.execute(action)
    }

    /**
     * Runs [callable] on the main thread, at once when already there, and waits at most
     * [timeoutSeconds] for its answer: null when it is not done by then.
     */
    fun <T> awaitMain(timeoutSeconds: Long, callable: Callable<T>): T? {
        // On the main thread, posting and then waiting would block the very loop that has to run
        // the task.
        if (Looper.myLooper() == Looper.getMainLooper()) return callable.call()
        val task = FutureTask(callable)
        mainHandler.post(task)
        return try {
            // An exception thrown by callable comes out of get wrapped in ExecutionException.
            task.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            null
        }
    }
}

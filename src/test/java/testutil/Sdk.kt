package testutil

import com.eltenix.analytics.internal.queue.QueueManager
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Waiting on the SDK's queues and reading its log, for the tests. */
object Sdk {
    /** Polls until [condition] holds; fails the test after [seconds]. */
    fun waitUntil(what: String, seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what")
            Thread.sleep(100)
        }
    }

    /** Runs [block] on the incoming queue, after all that is queued before it, and returns its result. */
    fun <T> onIncoming(block: () -> T): T {
        val result = CompletableFuture<T>()
        QueueManager.runIncoming { result.complete(block()) }
        return result.get(30, TimeUnit.SECONDS)
    }

    /** The SDK's log messages so far. */
    fun logs(): List<String> = ShadowLog.getLogs().filter { it.tag == "Eltenix" }.map { it.msg }
}

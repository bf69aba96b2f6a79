package com.eltenix.analytics.internal.queue

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Four serial FIFO queues. Incoming runs all state and database work; network sends reports;
 * flash sends single events; anti-cheat verifies receipts.
 */
object QueueManager {
    private val incoming = queue("Eltenix-incoming")
    private val network = queue("Eltenix-network")
    private val flash = queue("Eltenix-flash")
    private val antiCheat = queue("Eltenix-anticheat")

    fun runIncoming(task: () -> Unit) = run(incoming, task)

    fun runNetwork(task: () -> Unit) = run(network, task)

    fun runFlashQueue(task: () -> Unit) = run(flash, task)

    fun runAntiCheatQueue(task: () -> Unit) = run(antiCheat, task)

    // Daemon threads, so the queues never keep the process alive.
    private fun queue(name: String): ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply { isDaemon = true }
    }

    // A failing task is logged and the queue goes on with the next one.
    private fun run(executor: ExecutorService, task: () -> Unit) {
        executor.execute {
            try {
                task()
            } catch (e: Exception) {
                Logger.error("[QueueManager] Task failed", e)
            }
        }
    }
}

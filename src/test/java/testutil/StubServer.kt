package testutil

import org.json.JSONArray
import java.io.File
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs stubs/BackendStub.java (the stand-in for the backend server) in its own JVM.
 */
class StubServer(private val seed: String = "stubs/seed.json") {
    private var process: Process? = null
    lateinit var url: String
        private set
    /** Every line the stub printed, one per request ("POST /v2/... -> 200"). */
    val lines = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** port 0 picks a free port. */
    fun start(port: Int = 0) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("stub.classpath"), "stubs/BackendStub.java", "$port", seed)
            .redirectErrorStream(true).start()
        process = p
        val ready = CompletableFuture<Int>()
        thread(isDaemon = true) {
            runCatching {
                p.inputStream.bufferedReader().forEachLine { line ->
                    println("[stub] $line")
                    lines.add(line)
                    if (line.startsWith("BackendStub listening on ")) ready.complete(line.substringAfterLast(' ').toInt())
                }
            }
            ready.completeExceptionally(IllegalStateException("BackendStub ended before listening"))
        }
        url = "http://127.0.0.1:${ready.get(60, TimeUnit.SECONDS)}"
    }

    fun stop() {
        process?.destroy()
        process?.waitFor(10, TimeUnit.SECONDS)
        process = null
    }

    /** What the stub stored for appId: deviceId, userId, requestId, body. */
    fun reports(appId: String): JSONArray = JSONArray(URL("$url/stub/reports?appId=$appId").readText())
}

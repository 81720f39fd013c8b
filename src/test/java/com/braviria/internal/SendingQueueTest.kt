/*
 * Drives SendingQueue over a real Storage in a temporary folder, against a Ktor MockEngine. The
 * engine records each request and answers with the status named by the last path segment. Tests
 * either wait for the queue's own thread or, after closeOffline, call processQueue themselves so
 * only their passes touch storage. The online and failure fields let a test switch connectivity or
 * make every request throw.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.fullPath
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir

class SendingQueueTest {
    @TempDir
    lateinit var folder: File

    /**
     * Lazy because the TempDir folder is only injected after construction.
     */
    private val storage by lazy { Storage(folder) }
    /**
     * A thread-safe list, because the engine appends from IO threads while the test reads.
     */
    private val requests = CopyOnWriteArrayList<HttpRequestData>()
    private var failure: Exception? = null
    /**
     * Volatile since the queue thread reads both flags.
     */
    @Volatile private var online = true
    @Volatile private var queueThreadOffline = false

    /**
     * Answers each request with the status that ends its URL's path.
     */
    private fun queue(storage: Storage = this.storage) =
        SendingQueue(
            object : DeviceInfo() {
                // Offline everywhere when online is false; with queueThreadOffline set, offline
                // only on the queue's own thread.
                override val isConnected
                    get() = online && !(queueThreadOffline && Thread.currentThread().name == "BraviriaSendingQueueThread")
            },
            HttpClient(
                MockEngine { request ->
                    requests += request
                    failure?.let { throw it }
                    // For /500?reason=102 the path is /500, and /102/500 also ends in 500; a
                    // non-numeric last segment throws.
                    respond("", HttpStatusCode.fromValue(request.url.encodedPath.substringAfterLast('/').toInt()))
                },
            ),
            Enricher(),
            RequestFactory(),
            ResponseFactory(),
            storage,
            Dispatchers.IO,
        )

    /**
     * The last pass of the queue's own thread finds it offline, so that only the test's passes touch the storage.
     */
    private fun closeOffline(queue: SendingQueue) {
        queueThreadOffline = true
        queue.close()
    }

    private fun message(path: String, block: OutgoingMessage.Builder.() -> Unit = {}) =
        OutgoingMessage {
            url = URL("http://127.0.0.1/$path")
            block()
        }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // Returns quietly on timeout; the asserts that follow then report what went wrong.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun reportTracksTheLossAndQueuesOneSingleAttemptPerNotice() = runBlocking {
        val queue = queue()
        val parent = BidLossParent(Analytics(URL("http://127.0.0.1/500"), queue), queue)
        val notices =
            listOf(
                LossNotice(URL("http://127.0.0.1/500?reason=[LOSS_REASON]"), mapOf("X-Bid" to "b1")),
                LossNotice(URL("http://127.0.0.1/[LOSS_REASON]/500"), emptyMap()),
            )
        BidLossReporter(parent, "b1", JSONObject("""{"price":2}"""), notices, LossReason.LOST_TO_HIGHER_BID).report()
        // Expects one analytics POST plus two notice GETs, all answered 500. Only the analytics
        // event is left stored, since each notice gets a single attempt.
        waitFor { requests.size == 3 && storage.getAllKeys().size == 1 }
        val (tracked, sent) = requests.partition { it.method == HttpMethod.Post }
        val params = JSONObject((tracked.single().body as TextContent).text).getJSONObject("params")
        assertEquals("b1", params["idBid"])
        assertEquals(2, params.getJSONObject("serverPayload")["price"])
        // [LOSS_REASON] is expected to be replaced by 102, the code of LOST_TO_HIGHER_BID, in the
        // query and the path alike.
        assertEquals(setOf("/500?reason=102", "/102/500"), sent.map { it.url.fullPath }.toSet())
        assertEquals("b1", sent.single { it.url.encodedPath == "/500" }.headers["X-Bid"])
        assertEquals(listOf(1), storage.getAllKeys().map { storage.get(it)!!.attempt })

        // A null payload and no notices should yield only one more analytics POST, without
        // serverPayload.
        BidLossReporter(parent, "b2", null, emptyList(), LossReason.INTERNAL_ERROR).report()
        waitFor { requests.size == 4 }
        assertFalse((requests.last().body as TextContent).text.contains("serverPayload"))
    }

    @Test
    fun enqueuedMessageIsSentByTheQueueThread() = runBlocking {
        queue().enqueue(message("200"))
        waitFor { storage.getAllKeys().isEmpty() }
        assertEquals(emptyList(), storage.getAllKeys())
        assertEquals("/200", requests.single().url.encodedPath)
        assertTrue(requests.single().headers["User-Agent"]!!.startsWith("Braviria"))

        // A plain file used as the storage directory makes add fail, so nothing is written or
        // sent.
        val file = File(folder, "file").apply { writeText("") }
        queue(Storage(file)).enqueue(message("200"))
        assertEquals("", file.readText())
        assertEquals(1, requests.size)
    }

    @Test
    fun closeLetsProcessQueueSendWithoutTheWindowWhenOnline() = runBlocking {
        val key = storage.add(message("200"))
        val queue = queue()
        // This pass, made before close, is expected to send nothing, as the asserts below show.
        queue.processQueue()
        closeOffline(queue)
        online = false
        // Offline after close, this pass keeps the message unsent.
        queue.processQueue()
        assertEquals(listOf(key), storage.getAllKeys())
        assertEquals(0, requests.size)

        online = true
        queue.processQueue()
        assertEquals(emptyList(), storage.getAllKeys())
        assertEquals(1, requests.size)
    }

    @Test
    fun processQueueRemovesKeepsOrRetriesByResult() = runBlocking {
        val queue = queue()
        closeOffline(queue)
        storage.add(message("200"))
        storage.add(message("404"))
        val retried = storage.add(message("500"))
        storage.add(message("500") { isAdjustTracking = true })
        storage.add(message("500") { maxAttempt = 1 })
        val postponed = storage.add(message("429"))
        // Seven messages yield six requests: this one, already at attempt 1, is expected not to be
        // due yet and is left unsent.
        val notDue = storage.add(message("200") { attempt = 1 })
        queue.processQueue()
        // Dropped are the 200, the 404, the adjust-tracking 500 and the single-attempt 500. Kept,
        // in add order, are the retried 500 at attempt 1, the 429 at attempt 0 and the message not
        // due.
        assertEquals(listOf(retried, postponed, notDue), storage.getAllKeys())
        assertEquals(listOf(1, 0, 1), storage.getAllKeys().map { storage.get(it)!!.attempt })
        assertEquals(6, requests.size)
    }

    @Test
    fun sendFailuresBecomeSendExceptions() = runBlocking<Unit> {
        val queue = queue()
        failure = ConnectException("Connection refused")
        // Comparing classes checks the exact type, since assertFailsWith also accepts subclasses.
        assertEquals(SendException::class, assertFailsWith<SendException> { queue.send(message("200")) {} }::class)
        failure = SocketTimeoutException()
        assertFailsWith<RequestTimeoutException> { queue.send(message("200")) {} }
    }

    @Test
    fun storedMessageOutlivesItsStorage() {
        val key = storage.add(message("500") { attempt = 2 })!!
        // A fresh Storage on the same folder reads the serialized message back.
        assertEquals(2, Storage(folder).get(key)!!.attempt)
    }
}

/*
 * Keeps outgoing HTTP messages in storage and sends them from one low-priority thread that starts
 * as soon as the queue is constructed. The enqueue method enriches and stores a message, then
 * wakes that thread through a lock, a condition and the signalled flag. The thread loops on
 * processQueue, which walks every stored key and sends each message whose backoff has passed. A
 * message is removed on success or on a permanent error, and is otherwise stored again with its
 * attempt count raised. Outcomes go to two lazily created shared flows, and close ends the loop.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.isSuccess
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow

internal class SendingQueue(
    private val deviceInfo: DeviceInfo,
    private val httpClient: HttpClient,
    private val enricher: Enricher,
    private val requestFactory: RequestFactory,
    private val responseFactory: ResponseFactory,
    private val storage: Storage,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope {
    /**
     * With default settings, an emit while nothing collects returns at once and the value is
     * dropped.
     */
    private val responseFlow = lazy { MutableSharedFlow<Pair<OutgoingMessage, HttpResult>>() }
    private val errorFlow = lazy { MutableSharedFlow<Pair<OutgoingMessage, Exception>>() }

    private val dispatcherLazy = lazy { newSingleThreadContext("BraviriaSendingQueueDispatcher") }

    private val lock = ReentrantLock()
    private val queueCondition = lock.newCondition()

    /**
     * This holds the time of the latest successful enqueue and bounds both the loop and each pass
     * to a 15000 ms window.
     */
    @Volatile private var lastSendMillis = 0L
    @Volatile private var running = true

    /**
     * Set by enqueue under lock, so that a message stored while a pass runs starts another pass.
     */
    private var signalled = false

    private val thread =
        Thread(::runQueueLoop, "BraviriaSendingQueueThread").apply {
            priority = Thread.MIN_PRIORITY
            start()
        }

    private val closeLazy =
        lazy {
            // Clearing running and interrupting wakes the waiting thread, which then loops on only
            // while the last enqueue is under 15000 ms old.
            running = false
            thread.interrupt()

            // The dispatcher is closed only if it was created, so closing never creates it.
            if (dispatcherLazy.isInitialized()) {
                dispatcherLazy.value.close()
            }
        }

    /**
     * Later calls return the cached result, so the shutdown runs once.
     */
    fun close() = closeLazy.value

    suspend fun enqueue(message: OutgoingMessage) {
        // Enrichment runs before storing, so the stored copy is the one that gets sent.
        val enrichedMessage = enricher.enrich(message)
        val id = storage.add(enrichedMessage)
        // A null id means the store failed, so the thread is not woken.
        if (id != null) {
            LogChannel.NETWORK.log { "Message to sending queue storage: ${message.url}" }
            lock.withLock {
                // Signalling under the lock, with a flag that persists, means a wake-up is not
                // lost when the thread is mid-pass rather than waiting.
                lastSendMillis = System.currentTimeMillis()
                signalled = true
                queueCondition.signal()
            }
        } else {
            LogChannel.NETWORK.log(null) { "Failed to save message to sending queue storage: ${message.url}" }
        }
    }

    fun runQueueLoop() = runBlocking {
        while (running || System.currentTimeMillis() - lastSendMillis < 15000) {
            lock.withLock {
                try {
                    // Looping on the flag guards against spurious wake-ups.
                    while (!signalled) queueCondition.await()
                } catch (ignore: InterruptedException) {
                }
                // The flag is cleared even after an interrupt, so a pass still runs once.
                signalled = false
            }

            processQueue()
        }
    }

    suspend fun processQueue() {
        // With an enqueue at t=0, a pass at t=2000 proceeds but a pass at t=16000 returns at once.
        // After close, running is false and this check is skipped.
        if (running && System.currentTimeMillis() - lastSendMillis >= 15000) {
            return
        }

        // With no network, stored messages stay for a later pass.
        if (!deviceInfo.isConnected) {
            LogChannel.NETWORK.log { "No network connection, exiting queue loop" }
            return
        }

        val keys = storage.getAllKeys()
        if (keys.isEmpty()) {
            LogChannel.NETWORK.log { "Empty sending queue" }
            return
        }

        // The keys are read once, so a message stored during this pass waits for the next signal.
        for (key in keys) {
            val message = storage.get(key)
            if (message == null) {
                LogChannel.NETWORK.log { "null message for key $key" }
                continue
            }
            // Check next attempt time
            val now = System.currentTimeMillis()
            if (message.attempt > 0) {
                // With no explicit delay and attempt 2, the retry is due 1,200,000 ms after the
                // message timestamp, and at exactly that moment it is still skipped.
                val delay = message.delay ?: (10.minutes.inWholeMilliseconds * message.attempt)
                val nextAttempt = message.timestamp + delay
                if (nextAttempt >= now) {
                    LogChannel.NETWORK.log { "Message not yet ready to retry. Next attempt at $nextAttempt" }
                    continue
                }
            }

            try {
                val result = send(message) {}
                if (result.status.isSuccess()) {
                    storage.remove(key)
                    responseFlow.value.emit(message to result)
                } else {
                    // A non-success status that reaches this point is turned into an exception, so
                    // it goes through the same classification below.
                    throw IllegalStateException("This response should failed before.")
                }
            } catch (exception: Exception) {
                val error = responseFactory.toSendException(exception)
                // These errors leave the message untouched in the queue
                if (error is PostponedSendException || error is IgnoredSendException) continue
                // Adjust tracking messages are also dropped on server errors and timeouts, while
                // other messages retry on those.
                val isRemovalError =
                    if (message.isAdjustTracking) {
                        error is ClientErrorException || error is UnauthorizedException ||
                            error is InvalidUrlException || error is InvalidResponseException ||
                            error is ForbiddenException || error is ServerErrorException ||
                            error is RequestTimeoutException || error is NotFoundException ||
                            error is SerializationFailedException
                    } else {
                        error is ClientErrorException || error is UnauthorizedException ||
                            error is InvalidUrlException || error is InvalidResponseException ||
                            error is ForbiddenException || error is NotFoundException ||
                            error is SerializationFailedException
                    }
                if (isRemovalError) {
                    storage.remove(key)
                    errorFlow.value.emit(message to error)
                } else {
                    // With maxAttempt 1, as bid-loss notices use, the first failure removes the
                    // message. With maxAttempt 3, it is saved with attempt 1, then 2, and is
                    // removed on the third failure.
                    val nextAttempt = message.attempt + 1
                    if (nextAttempt < message.maxAttempt) {
                        val newMessage = message.copy { attempt = nextAttempt }
                        storage.saveAtKey(key, newMessage)
                    } else {
                        storage.remove(key)
                        errorFlow.value.emit(message to error)
                    }
                }
            }
        }
    }

    @Throws(SendException::class)
    suspend fun send(
        message: OutgoingMessage,
        action: HttpRequestBuilder.() -> Unit,
    ): HttpResult {
        return try {
            val outgoingMessage =
                when (message.source) {
                    MessageSource.BRAVIRIA -> {
                        // Messages from this source are rebuilt through an empty copy before the
                        // request is built, and parse still receives the caller's original
                        // message.
                        message.copy {}
                    }
                    else -> {
                        message
                    }
                }
            val request = requestFactory.build(outgoingMessage).apply(action)
            val response = HttpStatement(request, httpClient).execute()
            responseFactory.parse(message, response)
        } catch (exception: Exception) {
            LogChannel.NETWORK.log(exception) { "Performing a request failed" }
            // Every failure, including one thrown by parse, leaves here as the result of
            // toSendException, and processQueue maps it through toSendException again.
            throw responseFactory.toSendException(exception)
        }
    }
}

/*
 * Wires the real queue parts with a CIO client and reports one loss with two notices. It then
 * polls storage until the queue has drained it.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import java.net.URL
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Reports one lost bid to the ad servers at args[0] and exits once the queue has sent it.
 * Messages are stored in args[1].
 */
fun main(args: Array<String>) {
    // The defaults match the address AdServer listens on when it gets no arguments.
    val server = args.getOrElse(0) { "http://127.0.0.1:8080" }
    val storage = Storage(File(args.getOrElse(1) { "target/example-queue" }))
    val queue =
        SendingQueue(DeviceInfo(), HttpClient(CIO), Enricher(), RequestFactory(), ResponseFactory(), storage, Dispatchers.IO)
    val parent = BidLossParent(Analytics(URL("$server/analytics"), queue), queue)
    val notices =
        listOf(
            LossNotice(URL("$server/loss?reason=[LOSS_REASON]"), mapOf("X-Bid" to "bid-1")),
            LossNotice(URL("$server/loss/[LOSS_REASON]"), emptyMap()),
        )
    runBlocking {
        BidLossReporter(parent, "bid-1", JSONObject("""{"price":1.25}"""), notices, LossReason.LOST_TO_HIGHER_BID).report()
        val deadline = System.currentTimeMillis() + 10_000
        // Checks every 200 ms and gives up after 10 s, so a server that keeps failing cannot hold
        // the run forever; stored messages may then remain.
        do delay(200) while (storage.getAllKeys().isNotEmpty() && System.currentTimeMillis() < deadline)
    }
    queue.close()
    // Exits with 0 whether or not the queue drained.
    exitProcess(0)
}

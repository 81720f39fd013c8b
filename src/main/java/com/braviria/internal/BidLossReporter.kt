/*
 * Tracks an "ad_loss" analytics event with the bid id and any server payload. It then gives each
 * loss notice, with the loss reason put into its URL, to the parent's sending queue as a
 * single-attempt message, without waiting for delivery.
 */
package com.braviria.internal

import java.net.URL
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class BidLossReporter(
    private val parent: BidLossParent,
    private val bidId: String,
    private val payload: JSONObject?,
    private val lossNotices: List<LossNotice>,
    private val lossReason: LossReason,
) {
    suspend fun report() {
        val params = mutableMapOf<String, Any>("idBid" to bidId)
        if (payload != null) {
            params["serverPayload"] = payload.toMap()
        }
        parent.analytics.track(AnalyticsEvent(name = "ad_loss", params = params))

        lossNotices.forEach { lossNotice ->
            val url =
                URL(lossNotice.url.toString().replace("[LOSS_REASON]", "${lossReason.value}"))
            val message = OutgoingMessage {
                this.url = url
                headers(lossNotice.headers)
                maxAttempt = 1
                source = MessageSource.BRAVIRIA
            }
            val sendingQueue = parent.sendingQueue
            sendingQueue.launch { sendingQueue.enqueue(message) }
        }
    }
}

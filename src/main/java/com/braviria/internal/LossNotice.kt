/*
 * Holds loss-report data: a notice URL with headers, a reason with its numeric code, and a parent
 * holding the analytics and the queue.
 */
package com.braviria.internal

import java.net.URL

internal class LossNotice(val url: URL, val headers: Map<String, String>)

/**
 * OpenRTB loss-reason codes.
 */
internal enum class LossReason(val value: Int) {
    INTERNAL_ERROR(1),
    IMPRESSION_OPPORTUNITY_EXPIRED(2),
    BID_BELOW_AUCTION_FLOOR(100),
    LOST_TO_HIGHER_BID(102),
}

internal class BidLossParent(val analytics: Analytics, val sendingQueue: SendingQueue)

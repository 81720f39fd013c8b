/*
 * Turns an analytics event into a JSON body of its name and params. It hands that body to the
 * sending queue with a JSON content type, and because the body is non-null the message goes out as
 * a POST.
 */
package com.braviria.internal

import java.net.URL
import org.json.JSONObject

internal class AnalyticsEvent(val name: String, val params: Map<String, Any>)

internal class Analytics(private val url: URL, private val sendingQueue: SendingQueue) {
    suspend fun track(event: AnalyticsEvent) {
        val json = JSONObject().put("name", event.name).put("params", JSONObject(event.params))
        sendingQueue.enqueue(
            OutgoingMessage {
                // The label is needed because a bare url here would be the builder's own field.
                url = this@Analytics.url
                headers(mapOf("Content-Type" to "application/json"))
                body = json.toString()
                source = MessageSource.BRAVIRIA
            },
        )
    }
}

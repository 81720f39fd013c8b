/*
 * Maps a message onto a Ktor request, copying the URL and every header. A non-null body, even an
 * empty one, makes it a POST with that body; otherwise Ktor's default GET stays.
 */
package com.braviria.internal

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

internal class RequestFactory {
    fun build(message: OutgoingMessage) =
        HttpRequestBuilder().apply {
            url(message.url)
            message.headers.forEach { (name, value) -> header(name, value) }
            if (message.body != null) {
                method = HttpMethod.Post
                setBody(message.body)
            }
        }
}

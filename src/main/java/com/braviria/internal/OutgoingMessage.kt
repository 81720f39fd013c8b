/*
 * Describes an immutable, serializable request, built through a mutable Builder. The companion's
 * invoke starts from defaults, while copy starts from an existing message's values. Either way the
 * block edits the builder before its values are frozen into a new message. Being Serializable lets
 * Storage write the message to disk.
 */
package com.braviria.internal

import java.io.Serializable
import java.net.URL

internal enum class MessageSource {
    BRAVIRIA,
}

internal class OutgoingMessage private constructor(builder: Builder) : Serializable {
    val url = builder.url
    val headers = builder.headers.toMap()
    val body = builder.body
    val source = builder.source
    val isAdjustTracking = builder.isAdjustTracking
    val maxAttempt = builder.maxAttempt
    val attempt = builder.attempt
    val delay = builder.delay
    val timestamp = builder.timestamp

    fun copy(block: Builder.() -> Unit) = OutgoingMessage(Builder(this).apply(block))

    class Builder internal constructor(message: OutgoingMessage?) {
        // Has no default: a block that leaves url unset makes the message constructor throw when
        // it reads it.
        lateinit var url: URL
        var headers: Map<String, String> = emptyMap()
        var body: String? = null
        var source: MessageSource? = null
        var isAdjustTracking = false
        var maxAttempt = 3
        var attempt = 0
        var delay: Long? = null
        var timestamp = System.currentTimeMillis()

        init {
            if (message != null) {
                url = message.url
                headers = message.headers
                body = message.body
                source = message.source
                isAdjustTracking = message.isAdjustTracking
                maxAttempt = message.maxAttempt
                attempt = message.attempt
                delay = message.delay
                timestamp = message.timestamp
            }
        }

        fun headers(map: Map<String, String>) {
            // Merges rather than replaces; for a name in both maps the new value wins.
            headers = headers + map
        }
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit) = OutgoingMessage(Builder(null).apply(block))
    }
}

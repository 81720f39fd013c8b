/*
 * Adds a User-Agent built from JVM system properties; headers added last win, so a message's own
 * User-Agent stays.
 */
package com.braviria.internal

internal class Enricher {
    private val userAgent =
        "Braviria (${System.getProperty("os.name")} ${System.getProperty("os.version")}; " +
            "Java ${System.getProperty("java.version")})"

    fun enrich(message: OutgoingMessage) = message.copy { headers = mapOf("User-Agent" to userAgent) + headers }
}

/*
 * Turns HTTP outcomes into results or SendException subclasses for the sending queue. parse logs
 * every status with its URL and returns a result only for 2xx. toSendException maps whatever a
 * send threw onto the same exception family.
 */
package com.braviria.internal

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLParserException
import io.ktor.http.isSuccess
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import org.json.JSONException

internal class HttpResult(val status: HttpStatusCode)

internal class ResponseFactory {
    fun parse(message: OutgoingMessage, response: HttpResponse): HttpResult {
        val status = response.status
        val text = "$status for ${message.url}"
        LogChannel.NETWORK.log { text }
        if (status.isSuccess()) return HttpResult(status)
        // Exact codes are matched before the ranges, so 404 gives NotFoundException, not
        // ClientErrorException. 1xx and 3xx, such as 302, fall through to
        // InvalidResponseException.
        throw when (status.value) {
            401 -> UnauthorizedException(text)
            403 -> ForbiddenException(text)
            404 -> NotFoundException(text)
            408 -> RequestTimeoutException(text)
            429 -> PostponedSendException(text)
            in 400..499 -> ClientErrorException(text)
            in 500..599 -> ServerErrorException(text)
            else -> InvalidResponseException(text)
        }
    }

    /**
     * SendExceptions, including those parse threw, pass unchanged. Anything unlisted, such as a
     * ConnectException, becomes a plain SendException whose message is the exception's toString,
     * class name included.
     */
    fun toSendException(exception: Exception): SendException =
        when (exception) {
            is SendException -> exception
            is HttpRequestTimeoutException, is SocketTimeoutException ->
                RequestTimeoutException(exception.message, exception)
            is CancellationException -> IgnoredSendException(exception.message, exception)
            is MalformedURLException, is URLParserException -> InvalidUrlException(exception.message, exception)
            is JSONException -> SerializationFailedException(exception.message, exception)
            else -> SendException(exception.toString(), exception)
        }
}

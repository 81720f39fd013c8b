/*
 * Defines one open base exception, carrying a message and an optional cause, with a subclass per
 * send outcome. ResponseFactory picks the subclass from an HTTP status or a caught exception, and
 * the sending queue tells the outcomes apart by type.
 */
package com.braviria.internal

internal open class SendException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/**
 * Raised for status 429; the queue test expects such a message to be kept with its attempt count
 * unchanged.
 */
internal class PostponedSendException(message: String?, cause: Throwable? = null) : SendException(message, cause)

/**
 * Stands for a cancelled coroutine, which toSendException maps here.
 */
internal class IgnoredSendException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class ClientErrorException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class UnauthorizedException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class InvalidUrlException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class InvalidResponseException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class ForbiddenException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class ServerErrorException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class RequestTimeoutException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class NotFoundException(message: String?, cause: Throwable? = null) : SendException(message, cause)

internal class SerializationFailedException(message: String?, cause: Throwable? = null) : SendException(message, cause)

/*
 * Gives each channel its own java.util.logging logger. The message lambda runs only if its level
 * is enabled: INFO normally, WARNING with a throwable.
 */
package com.braviria.internal

import java.util.logging.Level
import java.util.logging.Logger

internal enum class LogChannel {
    NETWORK,
    ;

    private val logger = Logger.getLogger("Braviria.$name")

    fun log(message: () -> String) = log(null, message)

    fun log(throwable: Throwable?, message: () -> String) =
        logger.log(if (throwable == null) Level.INFO else Level.WARNING, throwable, message)
}

/*
 * Stores each message as a Java-serialized file named by a zero-padded, increasing key, so sorting
 * the names restores insertion order.
 */
package com.braviria.internal

import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Keeps each message in its own file, named by its key, so that queued messages outlive the process.
 */
internal class Storage(private val directory: File) {
    private var lastKey = 0L

    @Synchronized
    fun add(message: OutgoingMessage): String? {
        // Uses microseconds from the clock, bumped past the last key: two adds in millisecond 5
        // give 5000, then 5001.
        lastKey = maxOf(lastKey + 1, System.currentTimeMillis() * 1000)
        val key = "%020d".format(lastKey)
        return try {
            directory.mkdirs()
            saveAtKey(key, message)
            key
        } catch (exception: IOException) {
            remove(key)
            null
        }
    }

    fun getAllKeys() = directory.list()?.sorted().orEmpty()

    fun get(key: String) =
        try {
            // Any read failure, a missing or a corrupt file alike, gives null.
            ObjectInputStream(File(directory, key).inputStream()).use { it.readObject() as OutgoingMessage }
        } catch (exception: Exception) {
            null
        }

    fun saveAtKey(key: String, message: OutgoingMessage) =
        ObjectOutputStream(File(directory, key).outputStream()).use { it.writeObject(message) }

    fun remove(key: String) {
        File(directory, key).delete()
    }
}

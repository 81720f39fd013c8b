/*
 * Supplies the error text for a failed system volume read.
 */
package com.braviria.internal

internal val VolumeErrorMessage: () -> String = { "Couldn't get system volume" }

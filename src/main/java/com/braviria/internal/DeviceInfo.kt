/*
 * Counts as connected when any non-loopback network interface is up.
 */
package com.braviria.internal

import java.net.NetworkInterface

internal open class DeviceInfo {
    open val isConnected: Boolean
        get() = NetworkInterface.networkInterfaces().anyMatch { it.isUp && !it.isLoopback }
}

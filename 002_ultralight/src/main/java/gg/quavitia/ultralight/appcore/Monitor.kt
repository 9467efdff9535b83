/*
 * Reads a monitor's scale and pixel size from native code on every access. destroy does nothing,
 * so closing a Monitor frees no native object.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.NativeResource
import gg.quavitia.ultralight.internal.raw.AppCore as RawAppCore
import java.lang.foreign.MemorySegment

class Monitor internal constructor(
    handle: MemorySegment
) : NativeResource(handle, false) {

    val scale: Double
        get() = RawAppCore.ulMonitorGetScale(ptr)

    val width: Int
        get() = RawAppCore.ulMonitorGetWidth(ptr)

    val height: Int
        get() = RawAppCore.ulMonitorGetHeight(ptr)

    override fun destroy(handle: MemorySegment) = Unit
}

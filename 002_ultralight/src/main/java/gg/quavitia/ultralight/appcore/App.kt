/*
 * Wraps a native AppCore application. create builds it from Settings and Config, run enters its
 * loop until quit is called, and onUpdate lets Kotlin code be called back on updates. The instance
 * registers itself with a shared callback registry when it is constructed. The id from that
 * registry links native callbacks back to it until beforeDestroy removes it.
 */
package gg.quavitia.ultralight.appcore

import gg.quavitia.ultralight.Config
import gg.quavitia.ultralight.NativeResource
import gg.quavitia.ultralight.Renderer
import gg.quavitia.ultralight.internal.AppCoreCallbacks
import gg.quavitia.ultralight.internal.raw.AppCore as RawAppCore
import java.lang.foreign.MemorySegment

class App private constructor(
    handle: MemorySegment
) : NativeResource(handle, true) {

    private val callbackId = AppCoreCallbacks.apps.register(this)
    private var updateCallbackInstalled = false

    companion object {
        /**
         * Both native structs exist only inside the nested withNative blocks, so ulCreateApp has
         * to run there.
         */
        fun create(
            settings: Settings = Settings(),
            config: Config = Config()
        ): App =
            settings.withNative { nativeSettings ->
                config.withNative { nativeConfig ->
                    App(RawAppCore.ulCreateApp(nativeSettings, nativeConfig))
                }
            }
    }

    /**
     * The native update callback is installed only on the first assignment. Later assignments,
     * including null, only replace the stored lambda.
     */
    var onUpdate: (() -> Unit)? = null
        set(value) {
            field = value
            if (!updateCallbackInstalled) {
                updateCallbackInstalled = true
                RawAppCore.ulAppSetUpdateCallback(ptr, AppCoreCallbacks.update, AppCoreCallbacks.apps.token(callbackId))
            }
        }

    val isRunning: Boolean
        get() = RawAppCore.ulAppIsRunning(ptr)

    private val mainMonitorWrapper: Monitor by lazy { Monitor(RawAppCore.ulAppGetMainMonitor(ptr)) }
    val mainMonitor: Monitor
        get() = mainMonitorWrapper

    private val rendererWrapper: Renderer by lazy { Renderer(RawAppCore.ulAppGetRenderer(ptr), false) }
    val renderer: Renderer
        get() = rendererWrapper

    fun run() = RawAppCore.ulAppRun(ptr)

    fun quit() = RawAppCore.ulAppQuit(ptr)

    override fun beforeDestroy() {
        AppCoreCallbacks.apps.remove(callbackId)
    }

    override fun destroy(handle: MemorySegment) {
        RawAppCore.ulDestroyApp(handle)
    }
}

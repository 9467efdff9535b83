/*
 * Turns a requested width and height into a new UserSurface.
 */
package gg.quavitia.ultralight.platform

/**
 * Creates the [UserSurface] instances the engine renders into.
 */
interface SurfaceFactory {
    fun create(width: Int, height: Int): UserSurface
}

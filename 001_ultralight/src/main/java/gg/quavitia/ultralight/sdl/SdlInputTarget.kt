/*
 * Describes a routable surface: its pixel rectangle, visibility and event sink, which the router
 * reads again on every hit test and delivery.
 */
package gg.quavitia.ultralight.sdl

/** One routable Ultralight surface: a [SdlInputSink] view placed in the shell's pixel space. */
interface SdlInputTarget {
  /** Pixel-space origin in the shell window (top-left). */
  val x: Int
  val y: Int

  /** Pixel size. */
  val width: Int
  val height: Int

  /** Hidden targets get no hit-test, no keyboard input, no leave event. */
  val isHidden: Boolean

  /** The sink the translated events are fired at. */
  val sink: SdlInputSink
}

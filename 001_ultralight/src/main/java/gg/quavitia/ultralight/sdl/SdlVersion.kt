/*
 * Holds an SDL version as three integers, compares versions field by field and decodes SDL's
 * packed integer form.
 */
package gg.quavitia.ultralight.sdl

/** An SDL version as `major.minor.patch`, ordered by major, then minor, then patch. */
data class SdlVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<SdlVersion> {
    override fun compareTo(other: SdlVersion): Int =
        compareValuesBy(this, other, SdlVersion::major, SdlVersion::minor, SdlVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    /**
     * For example, fromPacked(3002010) gives major 3, minor 2 and patch 10, printed as "3.2.10".
     */
    companion object {
        /**
         * Decode an SDL-packed version (`major*1_000_000 + minor*1_000 + patch`).
         */
        fun fromPacked(packed: Int): SdlVersion = SdlVersion(
            major = packed / 1_000_000,
            minor = (packed / 1_000) % 1_000,
            patch = packed % 1_000,
        )
    }
}

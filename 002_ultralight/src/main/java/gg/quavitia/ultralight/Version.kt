/*
 * A major.minor.patch version of the native SDK.
 */
package gg.quavitia.ultralight

public data class Version(
    val major: Int,
    val minor: Int,
    val patch: Int,
)
